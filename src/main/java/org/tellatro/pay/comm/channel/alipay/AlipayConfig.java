/*
 * Holds the fixed Alipay client constants and the channel params, parsed from JSON, for each
 * thread. init must run on a thread before any getter runs there; otherwise channelParam.get() is
 * null and the getter throws NullPointerException. A key that is absent from the JSON gives a null
 * setting.
 */
package org.tellatro.pay.comm.channel.alipay;

import com.alibaba.fastjson.JSONObject;

import org.springframework.stereotype.Component;

/**
 * 支付宝配置: one shared bean; init sets the calling thread's channel params, which the getters
 * read, so orders on other threads keep their own.
 */
@Component
public class AlipayConfig {

    public static final String FORMAT = "json";
    public static final String CHARSET = "UTF-8";
    public static final String SIGNTYPE = "RSA2";

    private final ThreadLocal<JSONObject> channelParam = new ThreadLocal<>();

    /**
     * Sets this thread's channel-param JSON.
     */
    public void init(String payChannelParam) {
        // Each call replaces this thread's earlier params; invalid JSON makes parseObject throw
        // before set, so the old value stays.
        channelParam.set(JSONObject.parseObject(payChannelParam));
    }

    /**
     * 支付宝网关
     */
    public String getUrl() {
        return channelParam.get().getString("url");
    }

    public String getApp_id() {
        return channelParam.get().getString("appId");
    }

    /**
     * 应用私钥
     */
    public String getRsa_private_key() {
        return channelParam.get().getString("privateKey");
    }

    public String getAlipay_public_key() {
        return channelParam.get().getString("alipayPublicKey");
    }

    public String getNotify_url() {
        return channelParam.get().getString("notifyUrl");
    }

    public String getReturn_url() {
        return channelParam.get().getString("returnUrl");
    }
}
