/*
 * Base for transfer plugins: beforePay puts the order in PayContext, transferReq reads it and
 * sends the transfer, and afterPay removes it, so callers invoke them in that order.
 */
package org.tellatro.transfer;

import java.util.Map;

import org.tellatro.pay.comm.context.PayContext;
import org.tellatro.pay.comm.model.TransferOrderDto;
import org.tellatro.pay.service.OrderSuccessCallback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * pay 插件接口
 */
public abstract class TransferPlugService {
	private static final Logger log = LoggerFactory.getLogger(TransferPlugService.class);
	
	/** 
	 * 设置支付的转账订单
	 * @param transferOrderDto
	 */
	public void beforePay(TransferOrderDto transferOrderDto) {
		PayContext.TH_TRANSFER_ORDER.set(transferOrderDto);
	}
	
	/**
	 * 平台转微信或支付宝余额统一处理转账方法
	 * @param payReqParam
	 * @param orderSuccessCallback
	 * @return
	 */
	public abstract Map<String, Object> transferReq(Map<String, Object> payReqParam, OrderSuccessCallback orderSuccessCallback);

	/**
	 * 清除线程数据
	 */
	public void afterPay() {
		PayContext.TH_TRANSFER_ORDER.remove();
	}
}
