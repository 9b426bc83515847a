/*
 * Abstract base for payment plugins that adds an injected Alipay configuration to the lifecycle
 * inherited from PayPlugService.
 */
package org.tellatro.pay;

import org.tellatro.pay.comm.channel.alipay.AlipayConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AliPlugServcie extends PayPlugService {
    private static final Logger log = LoggerFactory.getLogger(AliPlugServcie.class);

    @Autowired
    protected AlipayConfig alipayConfig;
}
