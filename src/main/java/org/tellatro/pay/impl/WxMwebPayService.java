/*
 * Starts a WeChat H5 payment by delegating order creation, callback included, to the inherited
 * createWxOrder. It returns the mweb url from the unified-order result under "payUrl". A
 * WxPayException is logged with its stack trace and rethrown as ForbesException.
 */
package org.tellatro.pay.impl;

import com.github.binarywang.wxpay.bean.result.WxPayUnifiedOrderResult;
import com.github.binarywang.wxpay.exception.WxPayException;
import com.google.common.collect.Maps;

import java.util.Map;

import org.tellatro.comm.exception.ForbesException;
import org.tellatro.pay.WxPlugServcie;
import org.tellatro.pay.service.OrderSuccessCallback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 微信H5常用在手机上.
 */
@Service("wxMwebPayService")
public class WxMwebPayService extends WxPlugServcie{

    private static final Logger log = LoggerFactory.getLogger(WxMwebPayService.class);

    @Override
    public Map<String, Object> payReq(Map<String, Object> payReqParam, OrderSuccessCallback orderSuccessCallback) {
        Map<String, Object> resultMap = Maps.newHashMap();

        try {
            WxPayUnifiedOrderResult wxPayUnifiedOrderResult = this.createWxOrder(orderSuccessCallback);

            // The map holds only this one key; unlike the Alipay services, no payOrderId is
            // returned.
            resultMap.put("payUrl",wxPayUnifiedOrderResult.getMwebUrl());
            return resultMap;
        } catch (WxPayException e) {
            log.error("=======",e);
            throw new ForbesException(e);
        }
    }

}
