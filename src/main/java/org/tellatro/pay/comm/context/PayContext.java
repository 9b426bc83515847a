/*
 * Holds the current pay and transfer orders per thread, so plugin code can reach them without
 * passing them through every call.
 */
package org.tellatro.pay.comm.context;

import org.tellatro.pay.comm.model.PayOrderDto;
import org.tellatro.pay.comm.model.TransferOrderDto;

public class PayContext {

    /**
     * 当前的 payOrder
     */
    public static final ThreadLocal<PayOrderDto> TH_PAY_ORDER = new ThreadLocal<>();

    /**
     * 当前的 transferOrder
     */
    public static final ThreadLocal<TransferOrderDto> TH_TRANSFER_ORDER = new ThreadLocal<>();
}
