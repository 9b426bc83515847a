package org.tellatro.pay.comm.channel.wechat;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 微信支付配置: read by WxPayUtil.getWxPayConfig.
 */
@Data
@Accessors(chain = true)
public class WxPayProperties {

    /**
     * 证书根目录, joined with the channel param certLocalPath.
     */
    private String certRootPath;

    /**
     * 支付结果异步通知地址
     */
    private String notifyUrl;

    /**
     * WeChat Pay's base URL; empty keeps the library's default.
     */
    private String payBaseUrl;
}
