/*
 * Sends an Alipay unified fund transfer for the order placed in PayContext. It configures
 * AlipayConfig from the order's channel parameters, builds a signed client, posts the order's
 * string form as business content and maps the reply into a result map. A successful reply
 * triggers the success callback with the order id and Alipay's order id. Alipay API errors are
 * rethrown as ForbesException.
 */
package org.tellatro.transfer.impl;

import com.alipay.api.AlipayApiException;
import com.alipay.api.AlipayClient;
import com.alipay.api.DefaultAlipayClient;
import com.alipay.api.request.AlipayFundTransUniTransferRequest;
import com.alipay.api.response.AlipayFundTransUniTransferResponse;

import java.util.HashMap;
import java.util.Map;

import org.tellatro.comm.exception.ForbesException;
import org.tellatro.pay.comm.channel.alipay.AlipayConfig;
import org.tellatro.pay.comm.context.PayContext;
import org.tellatro.pay.comm.model.TransferOrderDto;
import org.tellatro.pay.service.OrderSuccessCallback;
import org.tellatro.transfer.AliTransferService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 根据实名账号付款 转账
 */
@Service(value = "aliUniTransferService")
public class AliUniTransferService extends AliTransferService {
	private static final Logger log = LoggerFactory.getLogger(AliUniTransferService.class);

	@Override
	public Map<String, Object> transferReq(Map<String, Object> payReqParam, OrderSuccessCallback orderSuccessCallback) {
		Map<String, Object> map = new HashMap<String, Object>();
		final String logPrefix = "【支付宝资金转账】";
		try {
			// Needs the order set by beforePay on this thread. init sets this thread's config
			// from this order's channel params, so it must precede building the client.
			TransferOrderDto transferOrderDto = PayContext.TH_TRANSFER_ORDER.get();
			alipayConfig.init(transferOrderDto.getPayChannelParam());
			
			// 获得初始化的AlipayClient
			AlipayClient client = new DefaultAlipayClient(alipayConfig.getUrl(),
					alipayConfig.getApp_id(), alipayConfig.getRsa_private_key(), 
					AlipayConfig.FORMAT, AlipayConfig.CHARSET, alipayConfig.getAlipay_public_key(), 
					AlipayConfig.SIGNTYPE);
			
			AlipayFundTransUniTransferRequest request = new AlipayFundTransUniTransferRequest();
			// The order's toString output is the business content here, whereas the query service
			// sends toQueryString instead.
			request.setBizContent(transferOrderDto.toString()); // 设置业务参数
			AlipayFundTransUniTransferResponse response = client.execute(request);
			
			if (response.isSuccess()) {
				map.put("payOrderId", transferOrderDto.getTransOrderId());
				map.put("order_id", response.getOrderId());
				map.put("outBizNo", response.getOutBizNo());
				// A fixed success code replaces the gateway's code, matching what the WeChat
				// transfer service reports on success.
				map.put("errorCode", "0000");
				map.put("errorMsg", response.getMsg());
				// Called for any successful reply, without the transfer status check that the
				// query service makes.
				orderSuccessCallback.createOrderSucces(transferOrderDto.getTransOrderId(), response.getOrderId());
			}else{
				map.put("errorCode", response.getCode());
				map.put("errorMsg", response.getMsg());
			}
			
			log.info("{}生成请求支付宝数据,payParams={}", logPrefix, response.toString());

			log.info("###### 商户统一转账处理完成 ######");
			return map;
		} catch (AlipayApiException e) {
			log.error("==={}=======", logPrefix);
			// On an API error no map is returned and the completion log lines are skipped.
			throw new ForbesException(e);
		}
	}
	

}
