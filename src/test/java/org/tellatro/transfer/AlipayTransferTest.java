/*
 * Checks the Alipay transfer and its query against one AlipayGatewayStub and one app key pair
 * shared by the class, reading what the gateway recorded under each order's out_biz_no. Transfer
 * amounts are yuan text, so "12.5" should be recorded as "12.50". Query tests first make a real
 * transfer, clear the callback list, then query by the returned order_id, so only the query's
 * callback is counted.
 */
package org.tellatro.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.security.KeyPair;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.tellatro.comm.exception.ForbesException;
import org.tellatro.example.PayExample;
import org.tellatro.pay.comm.model.TransferOrderDto;
import org.tellatro.pay.service.OrderSuccessCallback;
import org.tellatro.stubs.AlipayGatewayStub;

class AlipayTransferTest {
    static final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("org.tellatro");
    static KeyPair app;
    static AlipayGatewayStub gateway;
    final List<String> called = new ArrayList<>();
    final OrderSuccessCallback callback = (orderId, channelOrderNo) -> called.add(orderId + "/" + channelOrderNo);

    @BeforeAll
    static void start() throws Exception {
        app = PayExample.rsaKeyPair();
        gateway = new AlipayGatewayStub(PayExample.base64(app.getPublic().getEncoded()));
    }

    @AfterAll
    static void stop() {
        gateway.close();
    }

    /**
     * The Alipay public key is a parameter so that a test can pass a key the gateway does not sign
     * with.
     */
    static TransferOrderDto order(String alipayPublicKey) {
        return PayExample.alipayTransferOrder("12.5", "payee@example.com", "Li Si",
                PayExample.alipayChannelParam(gateway.url(), app, alipayPublicKey));
    }

    @Test
    void transferIsRecordedWithPayeeName() {
        TransferOrderDto order = order(gateway.alipayPublicKey());
        Map<String, Object> result = PayExample.transfer(context, "ALIPAY_TRANSFER", order, callback);

        // The transfer reports success as "0000", while the query passes Alipay's own "10000"
        // through.
        assertEquals("0000", result.get("errorCode"));
        JSONObject recorded = gateway.transfers.get(order.getOutBizNo());
        assertEquals(recorded.getString("order_id"), result.get("order_id"));
        assertEquals("12.50", recorded.getString("trans_amount"));
        assertEquals("Li Si", recorded.getJSONObject("payee_info").getString("name"));
        // Product code TRANS_ACCOUNT_NO_PWD gives biz_scene DIRECT_TRANSFER.
        assertEquals("DIRECT_TRANSFER", recorded.getString("biz_scene"));
        assertEquals(List.of(order.getTransOrderId() + "/" + result.get("order_id")), called);
    }

    @Test
    void queryFindsTransfer() {
        TransferOrderDto order = order(gateway.alipayPublicKey());
        String orderId = (String) PayExample.transfer(context, "ALIPAY_TRANSFER", order, callback).get("order_id");
        called.clear();
        Map<String, Object> result = PayExample.query(context, order.setChannelOrderNo(orderId), callback);

        assertEquals(orderId, result.get("order_id"));
        assertEquals("10000", result.get("errorCode"));
        assertEquals(List.of(order.getTransOrderId() + "/" + orderId), called);
    }

    @Test
    void queryOfUnfinishedTransferFiresNoCallback() {
        TransferOrderDto order = order(gateway.alipayPublicKey());
        String orderId = (String) PayExample.transfer(context, "ALIPAY_TRANSFER", order, callback).get("order_id");
        called.clear();
        // Marks the recorded transfer unfinished, so the query now returns status DEALING.
        gateway.transfers.get(order.getOutBizNo()).put("status", "DEALING");
        PayExample.query(context, order.setChannelOrderNo(orderId), callback);

        assertTrue(called.isEmpty());
    }

    @Test
    void queryOfUnknownOrderFiresNoCallback() {
        // No recorded transfer has this order_id, so the stub answers 40004 with msg "Business
        // Failed", which the service returns as errorCode and errorMsg.
        Map<String, Object> result = PayExample.query(context, order(gateway.alipayPublicKey()).setChannelOrderNo("20260101000000000000"), callback);

        assertEquals("40004", result.get("errorCode"));
        assertEquals("Business Failed", result.get("errorMsg"));
        assertTrue(called.isEmpty());
    }

    @Test
    void answerNotSignedByAlipayEndsInForbesException() throws Exception {
        // This key did not make the gateway's signing pair, so the answer's sign fails to verify.
        String otherKey = PayExample.base64(PayExample.rsaKeyPair().getPublic().getEncoded());

        assertThrows(ForbesException.class, () -> PayExample.transfer(context, "ALIPAY_TRANSFER", order(otherKey), callback));
        assertTrue(called.isEmpty());
    }
}
