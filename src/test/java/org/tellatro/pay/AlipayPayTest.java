package org.tellatro.pay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alipay.api.AlipayApiException;
import com.alipay.api.internal.util.AlipaySignature;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.tellatro.example.PayExample;
import org.tellatro.pay.comm.model.Extra;
import org.tellatro.pay.comm.model.PayOrderDto;
import org.tellatro.pay.service.OrderSuccessCallback;

class AlipayPayTest {
    static final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("org.tellatro");
    final List<String> called = new ArrayList<>();
    final OrderSuccessCallback callback = (orderId, channelOrderNo) -> called.add(orderId);

    static String decoded(Object form) {
        return URLDecoder.decode(((String) form).replace("&quot;", "\""), StandardCharsets.UTF_8);
    }

    static PayOrderDto order(String amount, KeyPair app) {
        return PayExample.alipayOrder(amount, PayExample.alipayChannelParam("http://127.0.0.1/gateway.do", app, "unused"));
    }

    @Test
    void mobilePaySignsOrderString() throws Exception {
        KeyPair app = PayExample.rsaKeyPair();
        PayOrderDto order = order("1250", app);
        String payParams = (String) PayExample.pay(context, "ALIPAY_MOBILE", order, callback).get("payParams");

        Map<String, String> params = new HashMap<>();
        for (String pair : payParams.split("&")) {
            String[] keyValue = pair.split("=", 2);
            params.put(keyValue[0], URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
        }
        assertTrue(AlipaySignature.rsaCheckV2(params,
                Base64.getEncoder().encodeToString(app.getPublic().getEncoded()), "UTF-8", "RSA2"));
        assertTrue(params.get("biz_content").contains("\"out_trade_no\":\"" + order.getPayOrderId() + "\""));
        assertTrue(params.get("biz_content").contains("\"total_amount\":\"12.50\""));
        assertEquals(List.of(order.getPayOrderId()), called);
    }

    @Test
    void pcPayFormCarriesExtra() throws Exception {
        PayOrderDto order = order("1250", PayExample.rsaKeyPair())
                .setExtra(new Extra().setQrPayMode("4").setQrcodeWidth("300").setReturnUrl("?from=test"));
        String form = decoded(PayExample.pay(context, "ALIPAY_PC", order, callback).get("payUrl"));

        assertTrue(form.contains("\"qr_pay_mode\":\"4\""));
        assertTrue(form.contains("\"qrcode_width\":300"));
        assertTrue(form.contains("return_url=http://127.0.0.1/return?from=test&"));
        assertEquals(List.of(order.getPayOrderId()), called);
    }

    @Test
    void qrPayFormCarriesDiscountableAmount() throws Exception {
        PayOrderDto order = order("500", PayExample.rsaKeyPair()).setExtra(new Extra().setDiscountableAmount("1.20"));
        String form = decoded(PayExample.pay(context, "ALIPAY_QR", order, callback).get("payUrl"));

        assertTrue(form.contains("\"discountable_amount\":\"1.20\""));
        assertTrue(form.contains("\"total_amount\":\"5.00\""));
    }

    @Test
    void unusablePrivateKeyFiresNoCallback() {
        // The SDK's signer throws this failure unchecked, so it passes the services unwrapped.
        PayOrderDto order = PayExample.alipayOrder("1250", "{\"url\":\"http://127.0.0.1/gateway.do\",\"privateKey\":\"not-a-key\"}");

        for (String channelCode : new String[]{"ALIPAY_MOBILE", "ALIPAY_PC", "ALIPAY_QR"}) {
            RuntimeException e = assertThrows(RuntimeException.class, () -> PayExample.pay(context, channelCode, order, callback));
            assertTrue(e.getCause() instanceof AlipayApiException);
        }
        assertTrue(called.isEmpty());
    }
}
