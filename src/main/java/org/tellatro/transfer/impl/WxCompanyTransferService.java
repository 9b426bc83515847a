/*
 * Pays a WeChat user from the merchant account for the order in PayContext. It builds a
 * WxPayConfig from the order's merchant id, key, properties and channel parameters, creates a
 * WxPayService for this one call, turns the order into an EntPayRequest and sends it. An empty
 * error code counts as success: the result map is filled and the callback gets the order id and
 * WeChat's payment number. WxPayException is logged and rethrown as ForbesException.
 */
package org.tellatro.transfer.impl;

import com.github.binarywang.wxpay.bean.entpay.EntPayRequest;
import com.github.binarywang.wxpay.bean.entpay.EntPayResult;
import com.github.binarywang.wxpay.config.WxPayConfig;
import com.github.binarywang.wxpay.exception.WxPayException;
import com.github.binarywang.wxpay.service.WxPayService;
import com.github.binarywang.wxpay.service.impl.WxPayServiceImpl;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Map;

import org.tellatro.comm.exception.ForbesException;
import org.tellatro.comm.utils.ConvertUtils;
import org.tellatro.pay.comm.channel.wechat.WxPayUtil;
import org.tellatro.pay.comm.context.PayContext;
import org.tellatro.pay.comm.model.TransferOrderDto;
import org.tellatro.pay.service.OrderSuccessCallback;
import org.tellatro.transfer.WxTransferService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 根据实名账号付款
 */
@Service(value = "wxCompanyTransferService")
public class WxCompanyTransferService extends WxTransferService {
	private static final Logger log = LoggerFactory.getLogger(WxCompanyTransferService.class);

	@Override
	public Map<String, Object> transferReq(Map<String, Object> payReqParam, OrderSuccessCallback orderSuccessCallback) {
		Map<String, Object> resultMap = Maps.newHashMap();
		final String logPrefix = "【微信企业付款】";
		try {
			
			TransferOrderDto transferOrderDto = PayContext.TH_TRANSFER_ORDER.get();
			
			WxPayConfig wxPayConfig = WxPayUtil.getWxPayConfig(transferOrderDto.getMchId(), 
					transferOrderDto.getMchKey(), "",
					transferOrderDto.getWxPayProperties(),
					transferOrderDto.getPayChannelParam());
			
			// A new service per call keeps each order's merchant config apart from other calls.
			WxPayService wxPayService = new WxPayServiceImpl();
			wxPayService.setConfig(wxPayConfig);
			
			EntPayRequest entPayRequest = this.buildWxEntPayRequest(transferOrderDto, wxPayConfig);
			EntPayResult entPayResult = wxPayService.getEntPayService().entPay(entPayRequest);
			
			// Success is judged by an empty error code alone; the failure branch reports the code
			// and its description instead.
			if (ConvertUtils.isEmpty(entPayResult.getErrCode())) {
				resultMap.put("payOrderId", transferOrderDto.getTransOrderId());
				resultMap.put("order_id", entPayResult.getPaymentNo());
				resultMap.put("outBizNo", transferOrderDto.getOutBizNo());
				resultMap.put("errorCode", "0000");
				resultMap.put("errorMsg", entPayResult.getReturnMsg());
				orderSuccessCallback.createOrderSucces(transferOrderDto.getTransOrderId(), entPayResult.getPaymentNo());
			}else{
				resultMap.put("errorCode", entPayResult.getErrCode());
				resultMap.put("errorMsg", entPayResult.getErrCodeDes());
			}
			
			// The request is logged here, not the reply.
			log.info("{}生成请求微信数据,payParams={}", logPrefix, entPayRequest.toString());

			log.info("###### 商户统一转账处理完成 ######");
			return resultMap;
		} catch (WxPayException e) {
			log.error("==={}====", logPrefix, e);
			throw new ForbesException(e);
		}
	}
	
	
	/**
	 * 封装微信实名和非实名参数
	 * @param transferOrderDto
	 * @param wxPayConfig
	 * @return
	 */
	EntPayRequest buildWxEntPayRequest(TransferOrderDto transferOrderDto, WxPayConfig wxPayConfig) {
		EntPayRequest request = new EntPayRequest();
		// Converts the amount to hundredths: 12.34 becomes 1234. intValue drops any fraction left
		// over, so 0.005 gives 0.
		request.setAmount(new BigDecimal(transferOrderDto.getTransAmount()).multiply(new BigDecimal("100")).intValue());
		// NO_CHECK applies unless the order carries extra data with a non-empty checkName.
		String checkName = "NO_CHECK";
		if (ConvertUtils.isNotEmpty(transferOrderDto.getExtra()) && ConvertUtils.isNotEmpty(transferOrderDto.getExtra().getCheckName())) {
			checkName = transferOrderDto.getExtra().getCheckName();
		}
		request.setCheckName(checkName);// FORCE_CHECK PRE_NON_CHECK NO_CHECK
		request.setDescription(transferOrderDto.getOrderTitle());
		request.setReUserName(transferOrderDto.getPayeeInfo().getName());
		// The order id becomes the partner trade number, and it is also the id that is passed to
		// the callback.
		request.setPartnerTradeNo(transferOrderDto.getTransOrderId());
		request.setDeviceInfo(transferOrderDto.getDevice());
		request.setSpbillCreateIp(transferOrderDto.getClientIp());
		// The payee's identity is sent as the openid, and the payee's name as the receiver name.
		request.setOpenid(transferOrderDto.getPayeeInfo().getIdentity());
		return request;
	}
	
}
