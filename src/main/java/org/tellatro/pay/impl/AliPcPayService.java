/*
 * Produces the Alipay PC web-payment body for the order in PayContext.TH_PAY_ORDER. As in the APP
 * flow, payReq configures alipayConfig from the order's channel parameters, builds a client and
 * fills a page-pay model. It also reads an optional QR pay mode, QR width and return-url suffix
 * from the order's Extra, falling back to "2", "200" and the configured return url. pageExecute
 * renders the request, after which the order-created callback runs and the order id and payUrl are
 * returned.
 */
package org.tellatro.pay.impl;

import com.alipay.api.AlipayApiException;
import com.alipay.api.AlipayClient;
import com.alipay.api.DefaultAlipayClient;
import com.alipay.api.domain.AlipayTradePagePayModel;
import com.alipay.api.request.AlipayTradePagePayRequest;
import com.alipay.api.response.AlipayTradePagePayResponse;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;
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
 * PC网页支付接口.
 */
@Service("aliPcPayService")
public class AliPcPayService extends AliPlugServcie{

    private static final Logger log = LoggerFactory.getLogger(AliPcPayService.class);

    @Override
    public Map<String, Object> payReq(Map<String, Object> payReqParam, OrderSuccessCallback orderSuccessCallback) {
        Map<String, Object> map = new HashMap<>();
        String logPrefix = "【支付宝PC支付下单】";
        try {

            PayOrderDto payOrderDto = PayContext.TH_PAY_ORDER.get();

            String payOrderId = payOrderDto.getPayOrderId();


            // This thread's config is set from each order and must precede client creation.
            alipayConfig.init(payOrderDto.getPayChannelParam());
            //实例化客户端
            AlipayClient client = new DefaultAlipayClient(alipayConfig.getUrl(), alipayConfig.getApp_id(), alipayConfig.getRsa_private_key(), AlipayConfig.FORMAT, AlipayConfig.CHARSET, alipayConfig.getAlipay_public_key(), AlipayConfig.SIGNTYPE);

            //设置请求参数
            AlipayTradePagePayRequest alipay_request = new AlipayTradePagePayRequest();

            AlipayTradePagePayModel model = new AlipayTradePagePayModel();
            model.setOutTradeNo(payOrderId);
            model.setSubject(payOrderDto.getSubject());
            model.setTotalAmount(AmountUtil.convertCent2Dollar(payOrderDto.getAmount().toString()));
            model.setBody(payOrderDto.getBody());
            model.setProductCode("FAST_INSTANT_TRADE_PAY");
            // These defaults stay in force when the order has no Extra or a field is empty.
            String qr_pay_mode = "2";
            String qrcode_width = "200";
            String return_url = alipayConfig.getReturn_url();
            Extra orderExtra = payOrderDto.getExtra();
            if(ConvertUtils.isNotEmpty(orderExtra)){
                // The three overrides run in order inside one try, so a failure stops the later
                // ones: a width of "abc" makes parseLong throw, which keeps any QR mode already
                // taken from Extra, leaves the width at "200" and never applies the return-url
                // suffix.
                try {
                    if(ConvertUtils.isNotEmpty(orderExtra.getQrPayMode())){
                        // The "2" fallback of ObjectUtils.toString applies only to null, which the
                        // check above already excludes.
                        qr_pay_mode = ObjectUtils.toString(orderExtra.getQrPayMode(), "2");
                    }
                    if(ConvertUtils.isNotEmpty(orderExtra.getQrcodeWidth())){
                        // Parsing and re-stringifying normalises the width, so "0300" becomes
                        // "300", while text with spaces or letters throws.
                        qrcode_width = String.valueOf(Long.parseLong(ObjectUtils.toString(orderExtra.getQrcodeWidth(), "200")));
                    }
                    if(ConvertUtils.isNotEmpty(orderExtra.getReturnUrl())){
                        // The Extra value is appended to the configured return url as a suffix; it
                        // does not replace it.
                        return_url = alipayConfig.getReturn_url() + orderExtra.getReturnUrl();
                    }
                } catch (Exception e) {
                    // Only the message is logged, not the exception, and the method carries on
                    // with whatever values were set before the failure.
                    log.error("{}objParams参数格式错误！", logPrefix);
                }
            }
            model.setQrPayMode(qr_pay_mode);
            // A non-numeric width was logged above and left at the default.
            model.setQrcodeWidth(Long.parseLong(qrcode_width));
            alipay_request.setBizModel(model);

            //设置异步通知地址
            alipay_request.setNotifyUrl(alipayConfig.getNotify_url());
            //设置同步地址
            alipay_request.setReturnUrl(return_url);

            //form表单生产
            String payUrl = client.pageExecute(alipay_request).getBody();

            orderSuccessCallback.createOrderSucces(payOrderId,null);
            log.info("{}生成跳转路径：payUrl={}",logPrefix,payUrl);
            // Logs the model object itself, so the output depends on its toString.
            log.info("{}生成请求支付宝数据,req={}",logPrefix,alipay_request.getBizModel());
            log.info("###### 商户统一下单处理完成 ######");

            map.put("payOrderId",payOrderId);
            map.put("payUrl",payUrl);
            return map;
        } catch (AlipayApiException e) {
            log.error("==={}=======",logPrefix);
            // Callers see SDK failures as ForbesException with the AlipayApiException as cause.
            throw new ForbesException(e);
        }
    }
}
