/*
 * Base for Alipay transfer plugins; it only adds the injected AlipayConfig, which subclasses set
 * up from each order before a request.
 */
package org.tellatro.transfer;

import org.tellatro.pay.comm.channel.alipay.AlipayConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AliTransferService extends TransferPlugService {
	private static final Logger log = LoggerFactory.getLogger(AliTransferService.class);
	@Autowired
	protected AlipayConfig alipayConfig;
}
