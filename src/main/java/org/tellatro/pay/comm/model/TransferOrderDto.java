/*
 * Carries the data for one funds-transfer order and turns it into JSON request bodies with
 * snake_case keys. Callers fill the fields through chained setters, then call toString for the
 * transfer request or toQueryString for the order-status query. Both methods read only a subset of
 * the fields. Both put values into a ConcurrentHashMap, which rejects nulls.
 */
package org.tellatro.pay.comm.model;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

import org.tellatro.pay.comm.channel.wechat.WxPayProperties;

/**
 * Lombok's chain accessors make each setter return this, so fields can be set in one expression;
 * Lombok skips its own toString because the class declares one.
 */
@Data
@Accessors(chain = true)
@ApiModel(description = "转账订单对象")
public class TransferOrderDto implements Serializable {


    private static final long serialVersionUID = 3428075264710133325L;
    /**
     * 商户ID
     */
    @ApiModelProperty(value = "商户ID")
    private String mchId;
    /**
     * 商家resKey
     */
    @ApiModelProperty(value = "商家resKey")
    private String mchKey;
    /**
     * 转账订单号
     */
    @ApiModelProperty(value = "转账订单号")
    private String transOrderId;

    /**
     * 商户订单号
     */
    @ApiModelProperty(value = "商户订单号")
    private String outBizNo;


    /**
     * 渠道订单号
     */
    @ApiModelProperty(value = "渠道订单号")
    private String channelOrderNo;
    /**
     * 订单总金额，单位为元，精确到小数点后两位，
     */

    @ApiModelProperty(value = "订单总金额，单位为元，精确到小数点后两位，")
    private String transAmount;


    /**
     * 业务产品码
     */
    @ApiModelProperty(value = "业务产品码")
    private String productCode;


    /**
     * 描述特定的业务场景
     */
    @ApiModelProperty(value = "描述特定的业务场景")
    private String bizScene;


    /**
     * 转账业务的标题
     */
    @ApiModelProperty(value = "转账业务的标题")
    private String orderTitle;
    /**
     * 微信配置文件
     */
    @ApiModelProperty(value = "微信配置文件")
    WxPayProperties wxPayProperties;

    /**
     * 渠道配置文件
     */
    @ApiModelProperty(value = "渠道配置文件")
    private String payChannelParam;


    /**
     * 设备
     */
    @ApiModelProperty(value = "设备")
    private String device;

    /**
     * 客户端Ip
     */
    @ApiModelProperty(value = "客户端Ip")
    private String clientIp;


    /**
     * 扩展对象
     */
    @ApiModelProperty(value = "扩展对象")
    Extra extra;

    /**
     * 收款方信息
     */
    @ApiModelProperty(value = "收款方信息")
    public PayeeInfo payeeInfo;


    @Override
    public String toString() {
        // Every field put here, and the three payee fields, must be non-null, since
        // ConcurrentHashMap throws NullPointerException on a null value.
        Map<String, Object> transferOrderMap = Maps.newConcurrentMap();
        transferOrderMap.put("out_biz_no", outBizNo);
        // transAmount must parse as a decimal; it is rounded half-up to two places, so "12.345" is
        // sent as 12.35 and "5" as 5.00.
        transferOrderMap.put("trans_amount", new BigDecimal(transAmount).setScale(2, BigDecimal.ROUND_HALF_UP));
        transferOrderMap.put("product_code", productCode);
        transferOrderMap.put("biz_scene", bizScene);
        transferOrderMap.put("order_title", orderTitle);

        Map<String, String> payeeInfoMap = Maps.newConcurrentMap();
        // payeeInfo must be set before calling, or this line throws NullPointerException.
        payeeInfoMap.put("identity", payeeInfo.getIdentity());
        payeeInfoMap.put("identity_type", payeeInfo.getIdentityType());
        payeeInfoMap.put("name", payeeInfo.getName());
        transferOrderMap.put("payee_info", payeeInfoMap);
        return JSON.toJSONString(transferOrderMap);
    }

    /**
     * Sends channelOrderNo under the key order_id; all four fields must be non-null for the same
     * map reason as in toString.
     */
    public String toQueryString() {
        Map<String, Object> transferOrderMap = Maps.newConcurrentMap();
        transferOrderMap.put("product_code", productCode);
        transferOrderMap.put("biz_scene", bizScene);
        transferOrderMap.put("out_biz_no", outBizNo);
        transferOrderMap.put("order_id", channelOrderNo);
        return JSON.toJSONString(transferOrderMap);
    }

    public static class  TransferOrderDtoBuild {
        /**
         * Returns an empty instance whose fields are all null until set.
         */
        public static TransferOrderDto build() {
            return new TransferOrderDto();
        }
    }

}
