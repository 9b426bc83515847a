/*
 * Base for transfer status queries: beforePay puts the order in PayContext, a subclass's
 * transferQuery reads it, and afterPay removes it again.
 */
package org.tellatro.query;

import java.util.Map;

import org.tellatro.pay.comm.context.PayContext;
import org.tellatro.pay.comm.model.TransferOrderDto;
import org.tellatro.pay.service.OrderSuccessCallback;

public abstract class TransferQueryService {
	
	
	public void beforePay(TransferOrderDto transferOrderDto) {
		PayContext.TH_TRANSFER_ORDER.set(transferOrderDto);
	}
	
	/**
	 * Implementations read the order that beforePay stored.
	 */
	public abstract Map<String, Object> transferQuery(Map<String, Object> payReqParam, OrderSuccessCallback orderSuccessCallback);

	public void afterPay() {
		PayContext.TH_TRANSFER_ORDER.remove();
	}
}
