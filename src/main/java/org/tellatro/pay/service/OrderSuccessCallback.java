package org.tellatro.pay.service;

/**
 * Called by the transfer services only after the channel reports success.
 */
@FunctionalInterface
public interface OrderSuccessCallback {
	
	/**
	 * 上单成功回调接口
	 * @param payOrderId  支付订单号
	 * @param channelOrderNo   渠道订单号
	 * @return   回调是否更新成功状态
	 */
	boolean createOrderSucces(String payOrderId, String channelOrderNo);
}
