/*
 * Creates an Alipay face-to-face QR order through the gateway's precreate call and returns the QR
 * code content for the order in PayContext.TH_PAY_ORDER. payReq configures alipayConfig from the
 * order's channel parameters, builds a client and a precreate model, and optionally adds
 * discountable and undiscountable amounts from the order's Extra. It then executes the request
 * synchronously. Unlike the APP and PC services, it checks the gateway's answer, and the callback
 * and return happen only when the gateway accepted the order.
 */
package org.tellatro.pay.impl;

import com.alipay.api.AlipayApiException;
import com.alipay.api.AlipayClient;
import com.alipay.api.DefaultAlipayClient;
import com.alipay.api.domain.AlipayTradePrecreateModel;
import com.alipay.api.request.AlipayTradePrecreateRequest;
import com.alipay.api.response.AlipayTradePrecreateResponse;

import java.util.HashMap;
import java.util.Map;

import org.tellatro.comm.exception.ForbesException;
import org.tellatro.comm.utils.ConvertUtils;
import org.tellatro.pay.AliPlugServcie;
import org.tellatro.pay.comm.channel.alipay.AlipayConfig;
import org.tellatro.pay.comm.context.PayContext;
import org.tellatro.pay.comm.model.Extra;
import org.tellatro.pay.comm.model.PayOrderDto;
import org.tellatro.pay.comm.util.AmountUtil;
import org.tellatro.pay.service.OrderSuccessCallback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 当面付之扫码支付接口.
 */
@Service("aliQrPayService")
public class AliQrPayService extends AliPlugServcie{

    private static final Logger log = LoggerFactory.getLogger(AliQrPayService.class);

    @Override
    public Map<String, Object> payReq(Map<String, Object> payReqParam, OrderSuccessCallback orderSuccessCallback) {
        Map<String, Object> map = new HashMap<>();
        String logPrefix = "【支付宝当面付之扫码支付下单】";
        try {

            PayOrderDto payOrderDto = PayContext.TH_PAY_ORDER.get();

            String payOrderId = payOrderDto.getPayOrderId();

            // This thread's config is set from each order and must precede client creation.
            alipayConfig.init(payOrderDto.getPayChannelParam());
            //实例化客户端
            AlipayClient client = new DefaultAlipayClient(alipayConfig.getUrl(), alipayConfig.getApp_id(), alipayConfig.getRsa_private_key(), AlipayConfig.FORMAT, AlipayConfig.CHARSET, alipayConfig.getAlipay_public_key(), AlipayConfig.SIGNTYPE);

            //设置请求参数
            AlipayTradePrecreateRequest alipay_request = new AlipayTradePrecreateRequest();

            AlipayTradePrecreateModel model = new AlipayTradePrecreateModel();
            model.setOutTradeNo(payOrderId);
            model.setSubject(payOrderDto.getSubject());
            // The total goes through AmountUtil.convertCent2Dollar; a null amount throws before
            // the request is built.
            model.setTotalAmount(AmountUtil.convertCent2Dollar(payOrderDto.getAmount().toString()));
            model.setBody(payOrderDto.getBody());

            Extra orderExtra = payOrderDto.getExtra();
            if(ConvertUtils.isNotEmpty(orderExtra)){
                try {
                    // Both amounts are copied from Extra as given, with no conversion, and a
                    // failure in the first setter skips the second.
                    if(ConvertUtils.isNotEmpty(orderExtra.getDiscountableAmount())){
                        model.setDiscountableAmount(orderExtra.getDiscountableAmount());
                    }
                    if(ConvertUtils.isNotEmpty(orderExtra.getUndiscountableAmount())){
                        model.setUndiscountableAmount(orderExtra.getUndiscountableAmount());
                    }
                } catch (Exception e) {
                    // Only a message is logged; the order proceeds without the optional amounts.
                    log.error("{}objParams参数格式错误！", logPrefix);
                }
            }
            alipay_request.setBizModel(model);

            //设置异步通知地址
            alipay_request.setNotifyUrl(alipayConfig.getNotify_url());
            //设置同步地址
            alipay_request.setReturnUrl(alipayConfig.getReturn_url());

            // The gateway creates the order and answers its QR code; a refusal is wrapped below.
            AlipayTradePrecreateResponse response = client.execute(alipay_request);
            if (!response.isSuccess()) {
                // Thrown inside the try, so the catch below wraps it in ForbesException; sub code
                // and sub message carry the gateway's reason for refusing.
                throw new AlipayApiException(response.getSubCode(), response.getSubMsg());
            }
            // This is the QR code content from the gateway, returned to the caller under the
            // payUrl key.
            String payUrl = response.getQrCode();

            // The callback fires only after the gateway created the order.
            orderSuccessCallback.createOrderSucces(payOrderId,null);
            log.info("{}生成跳转路径：payUrl={}",logPrefix,payUrl);
            log.info("{}生成请求支付宝数据,req={}",logPrefix,alipay_request.getBizModel());

            log.info("###### 商户统一下单处理完成 ######");
            map.put("payOrderId",payOrderId);
            // The success map has the same two keys as the PC service, payOrderId and payUrl.
            map.put("payUrl",payUrl);
            return map;
        } catch (AlipayApiException e) {
            log.error("==={}=======",logPrefix);
            throw new ForbesException(e);
        }
    }
}
