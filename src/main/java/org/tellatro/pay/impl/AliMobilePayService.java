/*
 * Builds the signed parameter string that a mobile app needs to start an Alipay APP payment for
 * the order held in PayContext.TH_PAY_ORDER. payReq reads that order and configures the inherited
 * alipayConfig from the order's channel parameters. It then builds a client from that config,
 * fills an AlipayTradeAppPayModel and signs it with sdkExecute. After signing, it calls the
 * order-created callback and returns the order id with the parameter string; Alipay SDK errors are
 * rethrown as ForbesException.
 */
package org.tellatro.pay.impl;

import com.alipay.api.AlipayApiException;
import com.alipay.api.AlipayClient;
import com.alipay.api.DefaultAlipayClient;
import com.alipay.api.domain.AlipayTradeAppPayModel;
import com.alipay.api.request.AlipayTradeAppPayRequest;
import com.alipay.api.response.AlipayTradeAppPayResponse;

import java.util.HashMap;
import java.util.Map;

import org.tellatro.comm.exception.ForbesException;
import org.tellatro.pay.AliPlugServcie;
import org.tellatro.pay.comm.channel.alipay.AlipayConfig;
import org.tellatro.pay.comm.context.PayContext;
import org.tellatro.pay.comm.model.PayOrderDto;
import org.tellatro.pay.comm.util.AmountUtil;
import org.tellatro.pay.service.OrderSuccessCallback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * APP支付接口.
 */
@Service("aliMobilePayService")
public class AliMobilePayService extends AliPlugServcie{

    private static final Logger log = LoggerFactory.getLogger(AliMobilePayService.class);

    @Override
    public Map<String, Object> payReq(Map<String, Object> payReqParam, OrderSuccessCallback orderSuccessCallback) {
        // On success the returned map holds exactly two keys, payOrderId and payParams.
        Map<String, Object> map = new HashMap<>();
        String logPrefix = "【支付宝APP支付下单】";
        try {

            // The caller must have stored the order in PayContext.TH_PAY_ORDER before payReq; a
            // null here fails on the next line with a NullPointerException that the
            // AlipayApiException handler does not catch.
            PayOrderDto payOrderDto = PayContext.TH_PAY_ORDER.get();

            String payOrderId = payOrderDto.getPayOrderId();


            // This thread's alipayConfig is set from this order's channel parameters on
            // every call. It must run before the client is built, because the client reads url,
            // app id and keys from it.
            alipayConfig.init(payOrderDto.getPayChannelParam());
            //实例化客户端
            AlipayClient client = new DefaultAlipayClient(alipayConfig.getUrl(), alipayConfig.getApp_id(), alipayConfig.getRsa_private_key(), AlipayConfig.FORMAT, AlipayConfig.CHARSET, alipayConfig.getAlipay_public_key(), AlipayConfig.SIGNTYPE);

            //设置请求参数
            AlipayTradeAppPayRequest alipay_request = new AlipayTradeAppPayRequest();

            AlipayTradeAppPayModel model = new AlipayTradeAppPayModel();
            model.setOutTradeNo(payOrderId);
            model.setSubject(payOrderDto.getSubject());
            // The amount is handed to AmountUtil.convertCent2Dollar in string form, so getAmount()
            // must be non-null or toString throws.
            model.setTotalAmount(AmountUtil.convertCent2Dollar(payOrderDto.getAmount().toString()));
            model.setBody(payOrderDto.getBody());
            model.setProductCode("QUICK_MSECURITY_PAY");
            alipay_request.setBizModel(model);

            //设置异步通知地址
            alipay_request.setNotifyUrl(alipayConfig.getNotify_url());
            //设置同步地址
            alipay_request.setReturnUrl(alipayConfig.getReturn_url());

            //生成APP端调起支付所需的参数串
            String payParams = client.sdkExecute(alipay_request).getBody();

            // Reached only if sdkExecute did not throw, so a signing failure never reports the
            // order as created; no second argument is passed.
            orderSuccessCallback.createOrderSucces(payOrderId,null);
            log.info("{}生成请求支付宝数据,payParams={}",logPrefix,payParams);
            log.info("###### 商户统一下单处理完成 ######");

            map.put("payOrderId",payOrderId);
            map.put("payParams",payParams);
            return map;
        } catch (AlipayApiException e) {
            // Only AlipayApiException is wrapped here; runtime errors from the steps above
            // propagate unchanged.
            log.error("==={}=======",logPrefix);
            throw new ForbesException(e);
        }
    }
}
