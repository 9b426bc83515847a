/*
 * Runs the WeChat pay and transfer services through PayExample against one WxPayStub, started once
 * for the whole class. The stub keeps a log of the requests it receives, and each test reads the
 * newest entry instead of counting entries. The callback records each "orderId/channelOrderNo"
 * pair, showing which channel number each service passes.
 */
package org.tellatro.pay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.tellatro.comm.exception.ForbesException;
import org.tellatro.example.PayExample;
import org.tellatro.pay.comm.model.Extra;
import org.tellatro.pay.comm.model.PayOrderDto;
import org.tellatro.pay.comm.model.TransferOrderDto;
import org.tellatro.pay.service.OrderSuccessCallback;
import org.tellatro.stubs.WxPayStub;

class WxPayTest {
    static final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("org.tellatro");
    /**
     * Shared by every test; start and stop bracket the whole class.
     */
    static WxPayStub wxPay;
    final List<String> called = new ArrayList<>();
    final OrderSuccessCallback callback = (orderId, channelOrderNo) -> called.add(orderId + "/" + channelOrderNo);

    @BeforeAll
    static void start() throws Exception {
        wxPay = new WxPayStub(PayExample.MCH_KEY);
    }

    @AfterAll
    static void stop() {
        wxPay.close();
    }

    static PayOrderDto order(String channelCode, String mchKey) {
        return PayExample.wxOrder(channelCode, "1250", PayExample.wxPayProperties(wxPay.url()), mchKey);
    }

    /**
     * The newest logged request; tests run one call at a time, so it is the one just made. An
     * empty log throws IndexOutOfBoundsException.
     */
    static Map<String, String> lastRequest() {
        return wxPay.requests.get(wxPay.requests.size() - 1);
    }

    @Test
    void nativePayReturnsCodeUrl() {
        PayOrderDto order = order("WX_NATIVE", PayExample.MCH_KEY);
        Map<String, Object> result = PayExample.pay(context, "WX_NATIVE", order, callback);

        assertTrue(((String) result.get("codeUrl")).startsWith("weixin://wxpay/bizpayurl?pr=wx"));
        // 1250 cents is sent unchanged as total_fee.
        assertEquals("1250", lastRequest().get("total_fee"));
        assertEquals(order.getPayOrderId(), lastRequest().get("out_trade_no"));
        // Pay passes no channel order number, so the entry ends in "/null".
        assertEquals(List.of(order.getPayOrderId() + "/null"), called);
    }

    @Test
    void mwebPayReturnsPayUrl() {
        Map<String, Object> result = PayExample.pay(context, "WX_MWEB", order("WX_MWEB", PayExample.MCH_KEY), callback);

        assertTrue(((String) result.get("payUrl")).contains("?prepay_id=wx"));
        // The trade type MWEB is taken from the channel code WX_MWEB.
        assertEquals("MWEB", lastRequest().get("trade_type"));
    }

    @Test
    void companyTransferSendsAmountInCents() throws Exception {
        // 12.34 yuan should go out as 1234 cents in amount.
        TransferOrderDto order = PayExample.wxTransferOrder("12.34", "openid-1", "Zhang San",
                PayExample.wxPayProperties(wxPay.url()), PayExample.MCH_KEY);
        // check_name comes from Extra, not from the payee info.
        order.setExtra(new Extra().setCheckName("FORCE_CHECK"));
        Map<String, Object> result = PayExample.transfer(context, "WX_TRANSFER", order, callback);

        assertEquals("0000", result.get("errorCode"));
        assertEquals("1234", lastRequest().get("amount"));
        assertEquals("FORCE_CHECK", lastRequest().get("check_name"));
        assertEquals("Zhang San", lastRequest().get("re_user_name"));
        assertEquals("openid-1", lastRequest().get("openid"));
        // The transfer callback gets the order_id that the service returns, which is all digits.
        assertEquals(List.of(order.getTransOrderId() + "/" + result.get("order_id")), called);
        assertTrue(((String) result.get("order_id")).matches("\\d+"));
    }

    @Test
    void wrongMerchantKeyEndsInForbesException() {
        // A key other than the stub's makes the call fail with ForbesException and fire no
        // callback.
        assertThrows(ForbesException.class, () -> PayExample.pay(context, "WX_NATIVE", order("WX_NATIVE", "wrong-key"), callback));
        assertTrue(called.isEmpty());
    }
}
