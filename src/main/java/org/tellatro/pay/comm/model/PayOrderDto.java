/*
 * Holds one payment order as a serializable, chainable data object: Lombok generates getters,
 * equals, hashCode, toString and setters that return the instance, so callers can fill it in one
 * expression. It carries the merchant's request fields, the channel's progress and result, and the
 * channel settings the order is paid with. The nested builder only supplies an empty instance.
 */
package org.tellatro.pay.comm.model;

import com.github.binarywang.wxpay.config.WxPayConfig;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.Data;
import lombok.experimental.Accessors;

import org.tellatro.pay.comm.channel.wechat.WxPayProperties;

/**
 * 支付订单对象
 */
@Data
@Accessors(chain = true)
@ApiModel(description = "支付订单对象")
public class PayOrderDto implements Serializable {

    @ApiModelProperty("支付ID")
    private String payOrderId;
    @ApiModelProperty("商户ID")
    private String mchId;
    @ApiModelProperty("商户订单号")
    private String mchOrderNo;
    @ApiModelProperty("渠道ID")
    private String channelId;
    @ApiModelProperty("支付金额（单位分）")
    private BigDecimal amount;
    @ApiModelProperty("币种")
    private String currency;
    @ApiModelProperty("客户端IP")
    private String clientIp;
    @ApiModelProperty("设备")
    private String device;
    @ApiModelProperty("商品主题")
    private String subject;
    @ApiModelProperty("商品描述信息")
    private String body;
    @ApiModelProperty("特定渠道发起时额外参数")
    private Extra extra;
    @ApiModelProperty("支付ID")
    private String channelMchId;
    @ApiModelProperty("扩展参数1")
    private String param1;
    @ApiModelProperty("扩展参数2")
    private String param2;
    @ApiModelProperty("支付结果回调URL")
    private String notifyUrl;
    @ApiModelProperty("交易类型")
    private String tradeType;
    @ApiModelProperty(value = "支付状态,0-订单生成,1-支付中(目前未使用),2-支付成功,3-业务处理完成",example = "0")
    private Integer status;
    @ApiModelProperty(value = "渠道订单号",example = "")
    private String channelOrderNo;
    @ApiModelProperty(value = "订单支付成功时间",example = "0")
    private Long paySuccTime;
    @ApiModelProperty("商家resKey")
    private String mchKey;
    @ApiModelProperty("微信配置文件")
    WxPayProperties wxPayProperties;
    @ApiModelProperty("微信配置文件")
    WxPayConfig wxPayConfig;
    /**
     * Channel settings are kept as a single string, unlike the two WeChat fields above, which hold
     * typed objects.
     */
    @ApiModelProperty("渠道配置文件")
    private String payChannelParam;

    public static class PayOrderDtoBuild {
        /**
         * Each call returns a new instance with every field null, so callers must set the fields
         * they need through the chained setters.
         */
        public static PayOrderDto build(){
            return new PayOrderDto();
        }
    }
}
