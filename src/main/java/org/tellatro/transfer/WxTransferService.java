/*
 * Base for WeChat transfer plugins; it adds nothing beyond TransferPlugService.
 */
package org.tellatro.transfer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * pay 插件接口
 */
public abstract class WxTransferService extends TransferPlugService {
	private static final Logger log = LoggerFactory.getLogger(WxTransferService.class);
}
