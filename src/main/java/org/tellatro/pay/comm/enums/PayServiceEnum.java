/*
 * Maps pay and transfer channel codes, such as WX_JSAPI or ALIPAY_QR, to the name of the service
 * handling each channel, with a case-insensitive lookup by code.
 */
package org.tellatro.pay.comm.enums;

import java.util.Arrays;
import java.util.Optional;

public enum PayServiceEnum {
    /**
     * 微信公众号
     */
    PAY_CHANNEL_WX_JSAPI("WX_JSAPI", "wxJspaiPayService"),
    /**
     * 微信扫码
     */
    PAY_CHANNEL_WX_NATIVE("WX_NATIVE", "wxNativePayService"),
    /**
     * 微信APP
     */
    PAY_CHANNEL_WX_APP("WX_APP", "wxAppPayService"),
    /**
     * 微信H5
     */
    PAY_CHANNEL_WX_MWEB("WX_MWEB", "wxMwebPayService"),


    /**
     * 苹果应用内支付
     */
    PAY_CHANNEL_IAP("IAP", "苹果应用内支付"),
    /**
     * 支付宝MOBILE
     */
    PAY_CHANNEL_ALIPAY_MOBILE("ALIPAY_MOBILE", "aliMobilePayService"),
    /**
     * 支付宝ALIPAY_PC
     */
    PAY_CHANNEL_ALIPAY_PC("ALIPAY_PC", "aliPcPayService"),
    /**
     * 支付宝ALIPAY_WAP
     */
    PAY_CHANNEL_ALIPAY_WAP("ALIPAY_WAP", "aliWapPayService"),


    /**
     * Alipay QR channel; the two constants after it map transfer codes to transfer services rather
     * than pay services.
     */
    PAY_CHANNEL_ALIPAY_QR("ALIPAY_QR", "aliQrPayService"),


    /**
     * 支付宝转账
     */
    ALIPAY_TRANSFER("ALIPAY_TRANSFER", "aliUniTransferService"),
    /**
     * 微信转账
     */
    WX_TRANSFER("WX_TRANSFER", "wxCompanyTransferService");

    private String code;
    /**
     * Returned by receServcieName; for IAP it holds a description text instead of a camel-case
     * name like the others.
     */
    private String serviceName;

    PayServiceEnum(String code, String serviceName) {
        this.code = code;
        this.serviceName = serviceName;
    }

    public static String receServcieName(String code) {
        // Scans constants in declaration order and returns the first whose code equals the
        // argument ignoring case, e.g. wx_native gives wxNativePayService; null or unknown codes
        // give null.
        Optional<String> optionService = Arrays.asList(PayServiceEnum.values())
                .stream().filter(payServiceEnum -> payServiceEnum.getCode().equalsIgnoreCase(code))
                .map(payServiceEnum -> payServiceEnum.getServiceName()).findFirst();
        if (optionService.isPresent()) {
            return optionService.get();
        }
        return null;
    }

    public String getCode() {
        return code;
    }

    public String getServiceName() {
        return serviceName;
    }
}
