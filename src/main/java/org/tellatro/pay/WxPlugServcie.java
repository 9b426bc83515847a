/*
 * Places a WeChat Pay unified order for the order that the current thread holds in
 * PayContext.TH_PAY_ORDER, so a subclass may call createWxOrder only after that thread's order is
 * set. The client config comes from WxPayUtil, built from the order's merchant id and key, trade
 * type, properties and channel params. A new WxPayServiceImpl is made on every call, so no client
 * state is shared between orders. The callback runs only after unifiedOrder returns, so a
 * WxPayException leaves it uncalled.
 */
package org.tellatro.pay;

import com.github.binarywang.wxpay.bean.request.WxPayUnifiedOrderRequest;
import com.github.binarywang.wxpay.bean.result.WxPayUnifiedOrderResult;
import com.github.binarywang.wxpay.config.WxPayConfig;
import com.github.binarywang.wxpay.exception.WxPayException;
import com.github.binarywang.wxpay.service.WxPayService;
import com.github.binarywang.wxpay.service.impl.WxPayServiceImpl;

import org.tellatro.comm.utils.ConvertUtils;
import org.tellatro.pay.comm.channel.wechat.WxPayUtil;
import org.tellatro.pay.comm.context.PayContext;
import org.tellatro.pay.comm.model.Extra;
import org.tellatro.pay.comm.model.PayOrderDto;
import org.tellatro.pay.service.OrderSuccessCallback;

/**
 * Base for WeChat pay plugins: places the unified order for the order on this thread.
 */
public abstract class WxPlugServcie extends PayPlugService {

    protected WxPayUnifiedOrderResult createWxOrder(OrderSuccessCallback orderSuccessCallback) throws WxPayException {
        PayOrderDto payOrderDto = PayContext.TH_PAY_ORDER.get();
        WxPayConfig wxPayConfig = WxPayUtil.getWxPayConfig(payOrderDto.getMchId(), payOrderDto.getMchKey(),
                payOrderDto.getTradeType(), payOrderDto.getWxPayProperties(), payOrderDto.getPayChannelParam());
        WxPayService wxPayService = new WxPayServiceImpl();
        wxPayService.setConfig(wxPayConfig);

        WxPayUnifiedOrderRequest request = new WxPayUnifiedOrderRequest();
        request.setOutTradeNo(payOrderDto.getPayOrderId());
        request.setBody(payOrderDto.getBody());
        // The order amount is already in cents, the unit of total_fee.
        request.setTotalFee(payOrderDto.getAmount().intValue());
        request.setSpbillCreateIp(payOrderDto.getClientIp());
        request.setDeviceInfo(payOrderDto.getDevice());
        Extra orderExtra = payOrderDto.getExtra();
        // Extra is optional; without one, the openid, product id and scene info are never set on
        // the request.
        if (ConvertUtils.isNotEmpty(orderExtra)) {
            request.setOpenid(orderExtra.getOpenId());
            request.setProductId(orderExtra.getProductId());
            request.setSceneInfo(orderExtra.getSceneInfo());
        }
        WxPayUnifiedOrderResult result = wxPayService.unifiedOrder(request);

        // No channel order number is passed, so the callback gets null for it, which WxPayTest
        // sees as "id/null".
        orderSuccessCallback.createOrderSucces(payOrderDto.getPayOrderId(), null);
        return result;
    }
}
