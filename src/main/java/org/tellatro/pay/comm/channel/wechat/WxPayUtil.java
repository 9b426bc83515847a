/*
 * Builds WxPayConfig objects for the WeChat Pay SDK from merchant credentials and a JSON
 * channel-parameter string, which supplies the appId in both builders.
 */
package org.tellatro.pay.comm.channel.wechat;

import com.alibaba.fastjson.JSONObject;
import com.github.binarywang.wxpay.config.WxPayConfig;

import java.io.File;

import org.tellatro.pay.comm.model.PayOrderDto;

public class WxPayUtil {
    /**
     * 普通
     */
    public static WxPayConfig getWxPayConfig(String mchId, String mchKey, String tradeType,
                                             WxPayProperties wxPayProperties, String payChannelParam) {
        // payChannelParam must be JSON text; its certLocalPath is joined to the certificate root,
        // e.g. root /certs and a.p12 give /certs/a.p12 on Unix.
        JSONObject channelParamMap = JSONObject.parseObject(payChannelParam);
        WxPayConfig wxPayConfig = new WxPayConfig();
        wxPayConfig.setMchId(mchId);
        wxPayConfig.setAppId(channelParamMap.getString("appId"));
        wxPayConfig.setKeyPath(wxPayProperties.getCertRootPath() + File.separator + channelParamMap.get("certLocalPath"));
        wxPayConfig.setMchKey(mchKey);
        wxPayConfig.setNotifyUrl(wxPayProperties.getNotifyUrl());
        wxPayConfig.setTradeType(tradeType);
        wxPayConfig.setPayBaseUrl(wxPayProperties.getPayBaseUrl());
        return wxPayConfig;
    }


    /**
     * 按订单中的商户号与商户密钥构建配置
     */
    public static WxPayConfig wxPayConfig(PayOrderDto payOrder, String payChannelParam) {
        // Unlike getWxPayConfig, sets only merchant id, app id and key, leaving key path, notify
        // URL, trade type and base URL unset here.
        JSONObject channelParamMap = JSONObject.parseObject(payChannelParam);
        WxPayConfig wxPayConfig = new WxPayConfig();
        wxPayConfig.setMchId(payOrder.getMchId());
        wxPayConfig.setAppId(channelParamMap.getString("appId"));
        wxPayConfig.setMchKey(payOrder.getMchKey());
        return wxPayConfig;
    }
}
