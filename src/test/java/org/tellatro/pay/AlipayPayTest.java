/*
 * Drives the Alipay pay services through PayExample.pay, sharing one Spring context. Mobile and PC
 * pay are checked offline, by verifying or decoding what they return; QR pay runs against
 * AlipayGatewayStub. JUnit makes a new instance for each test, so each test starts with an empty
 * callback list. The tests check that the callback fires once for each accepted order and never
 * when signing or the gateway fails.
 */
package org.tellatro.pay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.alipay.api.AlipayApiException;
import com.alipay.api.internal.util.AlipaySignature;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.tellatro.comm.exception.ForbesException;
import org.tellatro.example.PayExample;
import org.tellatro.pay.comm.model.Extra;
import org.tellatro.pay.comm.model.PayOrderDto;
import org.tellatro.pay.service.OrderSuccessCallback;
import org.tellatro.stubs.AlipayGatewayStub;

class AlipayPayTest {
    /**
     * Static, so all tests share one context and its singleton services, including the
     * AlipayConfig bean with its per-thread params.
     */
    static final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("org.tellatro");
    final List<String> called = new ArrayList<>();
    final OrderSuccessCallback callback = (orderId, channelOrderNo) -> called.add(orderId);

    /**
     * The PC form comes back HTML-escaped and URL-encoded; &quot; is turned back into a quote
     * before URL decoding so the JSON inside can be matched.
     */
    static String decoded(Object form) {
        return URLDecoder.decode(((String) form).replace("&quot;", "\""), StandardCharsets.UTF_8);
    }

    static PayOrderDto order(String amount, KeyPair app) {
        // No server is contacted, so the URL need not be served and the Alipay public key can be
        // any text.
        return PayExample.alipayOrder(amount, PayExample.alipayChannelParam("http://127.0.0.1/gateway.do", app, "unused"));
    }

    @Test
    void mobilePaySignsOrderString() throws Exception {
        KeyPair app = PayExample.rsaKeyPair();
        // 1250 cents should come out as total_amount "12.50".
        PayOrderDto order = order("1250", app);
        String payParams = (String) PayExample.pay(context, "ALIPAY_MOBILE", order, callback).get("payParams");

        Map<String, String> params = new HashMap<>();
        // payParams is a query string of URL-encoded pairs; the limit of 2 keeps any further =
        // inside the value.
        for (String pair : payParams.split("&")) {
            String[] keyValue = pair.split("=", 2);
            params.put(keyValue[0], URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
        }
        // Verifies the sign over the other params with the app's public key, which proves the
        // private half of the same pair signed them.
        assertTrue(AlipaySignature.rsaCheckV2(params,
                PayExample.base64(app.getPublic().getEncoded()), "UTF-8", "RSA2"));
        assertTrue(params.get("biz_content").contains("\"out_trade_no\":\"" + order.getPayOrderId() + "\""));
        assertTrue(params.get("biz_content").contains("\"total_amount\":\"12.50\""));
        assertEquals(List.of(order.getPayOrderId()), called);
    }

    @Test
    void pcPayFormCarriesExtra() throws Exception {
        // Extra's fields should reach the form: qr_pay_mode as text, qrcode_width as a number, and
        // returnUrl appended to the channel's return URL.
        PayOrderDto order = order("1250", PayExample.rsaKeyPair())
                .setExtra(new Extra().setQrPayMode("4").setQrcodeWidth("300").setReturnUrl("?from=test"));
        String form = decoded(PayExample.pay(context, "ALIPAY_PC", order, callback).get("payUrl"));

        assertTrue(form.contains("\"qr_pay_mode\":\"4\""));
        assertTrue(form.contains("\"qrcode_width\":300"));
        // The trailing & shows that the appended "?from=test" ends the return_url value.
        assertTrue(form.contains("return_url=http://127.0.0.1/return?from=test&"));
        assertEquals(List.of(order.getPayOrderId()), called);
    }

    @Test
    void pcPayKeepsItsChannelParamsWhileAnotherOrderIsPaid() throws Exception {
        // The same channel params, except that the notify URL ends in /other instead of /notify.
        PayOrderDto other = PayExample.alipayOrder("300",
                order("300", PayExample.rsaKeyPair()).getPayChannelParam().replace("/notify", "/other"));
        // Relies on the PC service reading getQrPayMode while it builds its form, so the other
        // order is paid on a second thread in the middle of this payment.
        Extra extra = new Extra() {
            @Override
            public String getQrPayMode() {
                Thread thread = new Thread(() -> PayExample.pay(context, "ALIPAY_MOBILE", other, callback));
                thread.start();
                try {
                    // join waits until the other payment has finished, so its params were set
                    // before this form is completed.
                    thread.join();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return "4";
            }
        };
        String form = decoded(PayExample.pay(context, "ALIPAY_PC", order("1250", PayExample.rsaKeyPair()).setExtra(extra), callback).get("payUrl"));

        // The form must still carry this thread's /notify URL rather than the other order's
        // /other.
        assertTrue(form.contains("notify_url=http://127.0.0.1/notify&"));
    }

    @Test
    void qrPayReturnsGatewaysQrCode() throws Exception {
        KeyPair app = PayExample.rsaKeyPair();
        // The stub verifies every request with app's public key, so orders must be signed with
        // app's private key to be accepted.
        try (AlipayGatewayStub gateway = new AlipayGatewayStub(PayExample.base64(app.getPublic().getEncoded()))) {
            PayOrderDto order = PayExample.alipayOrder("500", PayExample.alipayChannelParam(gateway.url(), app, gateway.alipayPublicKey()))
                    .setExtra(new Extra().setDiscountableAmount("1.20"));
            Object qrCode = PayExample.pay(context, "ALIPAY_QR", order, callback).get("payUrl");

            JSONObject recorded = gateway.orders.get(order.getPayOrderId());
            // The service returns the qr_code that the gateway gave as payUrl.
            assertEquals(recorded.getString("qr_code"), qrCode);
            assertEquals("1.20", recorded.getString("discountable_amount"));
            assertEquals("5.00", recorded.getString("total_amount"));
            assertEquals(List.of(order.getPayOrderId()), called);

            // An order the gateway refuses, signed by a key it does not know.
            PayOrderDto refused = PayExample.alipayOrder("500", PayExample.alipayChannelParam(gateway.url(), PayExample.rsaKeyPair(), gateway.alipayPublicKey()));
            // The refused request ends in ForbesException.
            assertThrows(ForbesException.class, () -> PayExample.pay(context, "ALIPAY_QR", refused, callback));
            // The list still holds only the first order, so the refused one fired no callback.
            assertEquals(List.of(order.getPayOrderId()), called);
        }
    }

    @Test
    void unusablePrivateKeyFiresNoCallback() {
        // The SDK's signer throws this failure unchecked, so it passes the services unwrapped.
        PayOrderDto order = PayExample.alipayOrder("1250", "{\"url\":\"http://127.0.0.1/gateway.do\",\"privateKey\":\"not-a-key\"}");

        for (String channelCode : new String[]{"ALIPAY_MOBILE", "ALIPAY_PC", "ALIPAY_QR"}) {
            RuntimeException e = assertThrows(RuntimeException.class, () -> PayExample.pay(context, channelCode, order, callback));
            assertTrue(e.getCause() instanceof AlipayApiException);
        }
        // No channel reached its callback, so the callback fires only after signing has succeeded.
        assertTrue(called.isEmpty());
    }
}
