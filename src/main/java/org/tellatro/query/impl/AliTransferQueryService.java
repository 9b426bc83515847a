/*
 * Queries the state of an Alipay fund transfer for the order placed in PayContext by beforePay. It
 * configures AlipayConfig from that order's channel parameters, builds a signed client, sends the
 * order's query string as business content and copies the reply into a result map. When the call
 * succeeds and the transfer status is SUCCESS, the callback gets the order id and Alipay's order
 * id. Alipay API errors are rethrown as ForbesException.
 */
package org.tellatro.query.impl;

import com.alipay.api.AlipayApiException;
import com.alipay.api.AlipayClient;
import com.alipay.api.DefaultAlipayClient;
import com.alipay.api.request.AlipayFundTransCommonQueryRequest;
import com.alipay.api.response.AlipayFundTransCommonQueryResponse;

import java.util.HashMap;
import java.util.Map;

import org.tellatro.comm.exception.ForbesException;
import org.tellatro.pay.comm.channel.alipay.AlipayConfig;
import org.tellatro.pay.comm.context.PayContext;
import org.tellatro.pay.comm.model.TransferOrderDto;
import org.tellatro.pay.service.OrderSuccessCallback;
import org.tellatro.query.TransferQueryService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service(value = "aliTransferQueryService")
public class AliTransferQueryService extends TransferQueryService {
	private static final Logger log = LoggerFactory.getLogger(AliTransferQueryService.class);
	@Autowired
	protected AlipayConfig alipayConfig;
	
	/**
	 * 支付宝转账查询
	 */
	@Override
	public Map<String, Object> transferQuery(Map<String, Object> payReqParam, OrderSuccessCallback orderSuccessCallback) {
		// Holds the result: on success it has payOrderId, order_id, outBizNo, errorCode and
		// errorMsg, and otherwise only errorCode and errorMsg.
		Map<String, Object> map = new HashMap<String, Object>();
		final String logPrefix = "【支付宝资金转账查询】";
		 
		try {
			// Needs the order stored by beforePay on this thread. init then sets
			// this thread's config from this order's channel params, so it must come before the client
			// reads the config.
			TransferOrderDto transferOrderDto = PayContext.TH_TRANSFER_ORDER.get();
			//1、初始化支付宝配置
			alipayConfig.init(transferOrderDto.getPayChannelParam());
			
			// 获得初始化的AlipayClient
			AlipayClient client = new DefaultAlipayClient(alipayConfig.getUrl(),
					alipayConfig.getApp_id(), alipayConfig.getRsa_private_key(), 
					AlipayConfig.FORMAT, AlipayConfig.CHARSET, alipayConfig.getAlipay_public_key(), 
					AlipayConfig.SIGNTYPE);
			AlipayFundTransCommonQueryRequest request = new AlipayFundTransCommonQueryRequest();
			request.setBizContent(transferOrderDto.toQueryString()); // 设置业务参数
			// A call that fails outright throws AlipayApiException, while a reply that reports an
			// error still returns, with isSuccess false.
			AlipayFundTransCommonQueryResponse response = client.execute(request);
			
			if (response.isSuccess()) {
				map.put("payOrderId", transferOrderDto.getTransOrderId());
				map.put("order_id", response.getOrderId());
				map.put("outBizNo", response.getOutBizNo());
				// The gateway's own code is passed through here, not a fixed success code as in
				// the transfer service.
				map.put("errorCode", response.getCode());
				map.put("errorMsg", response.getMsg());
				// Only a transfer whose status is SUCCESS is reported, with Alipay's order id as the
				// channel order number.
				if ("SUCCESS".equals(response.getStatus())) {
					orderSuccessCallback.createOrderSucces(transferOrderDto.getTransOrderId(), response.getOrderId());
				}
			}else{
				map.put("errorCode", response.getCode());
				map.put("errorMsg", response.getMsg());
			}
			
			log.info("{}生成请求支付宝数据,payParams={}", logPrefix, response.toString());

			log.info("###### 商户统一转账查询处理完成 ######");
			return map;
		}catch (AlipayApiException e) {
			log.error("==={}=======", logPrefix);
			// Because the exception is wrapped, callers see ForbesException, get no map, and the
			// completion log lines are skipped.
			throw new ForbesException(e);
		}
	}
}
