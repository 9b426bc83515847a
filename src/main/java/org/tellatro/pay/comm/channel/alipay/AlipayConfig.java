package org.tellatro.pay.comm.channel.alipay;

import com.alibaba.fastjson.JSONObject;

import lombok.Getter;

import org.springframework.stereotype.Component;

/**
 * 支付宝配置: one shared bean, set from each order's channel params by init.
 */
@Getter
@Component
public class AlipayConfig {

    public static final String FORMAT = "json";
    public static final String CHARSET = "UTF-8";
    public static final String SIGNTYPE = "RSA2";

    /**
     * 支付宝网关
     */
    private String url;
    private String app_id;
    /**
     * 应用私钥
     */
    private String rsa_private_key;
    private String alipay_public_key;
    private String notify_url;
    private String return_url;

    /**
     * Sets every field from the channel-param JSON.
     */
    public void init(String payChannelParam) {
        JSONObject channelParamMap = JSONObject.parseObject(payChannelParam);
        this.url = channelParamMap.getString("url");
        this.app_id = channelParamMap.getString("appId");
        this.rsa_private_key = channelParamMap.getString("privateKey");
        this.alipay_public_key = channelParamMap.getString("alipayPublicKey");
        this.notify_url = channelParamMap.getString("notifyUrl");
        this.return_url = channelParamMap.getString("returnUrl");
    }
}
