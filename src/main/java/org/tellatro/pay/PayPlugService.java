/*
 * Defines the payment plugin lifecycle: beforePay binds the order to the current thread,
 * subclasses implement payReq, and afterPay unbinds it.
 */
package org.tellatro.pay;

import java.util.Map;

import org.tellatro.pay.comm.context.PayContext;
import org.tellatro.pay.comm.model.PayOrderDto;
import org.tellatro.pay.service.OrderSuccessCallback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PayPlugService {
    private static final Logger log = LoggerFactory.getLogger(PayPlugService.class);

    public void beforePay(PayOrderDto payOrderDto) {
        PayContext.TH_PAY_ORDER.set(payOrderDto);
    }

    /**
     * 发起支付请求
     * @param payParams 支付参数对象
     * @return Map<String, Object>
     */
    public abstract Map<String, Object> payReq(Map<String, Object> payParams, OrderSuccessCallback payOrder);

    /**
     * Must run on the same thread after payReq, or the order stays bound and is visible to later
     * work on that thread.
     */
    public void afterPay() {
        PayContext.TH_PAY_ORDER.remove();
    }
}
