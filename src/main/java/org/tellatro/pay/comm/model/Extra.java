/*
 * Serializable bean of optional channel-specific extras for a pay request, with Lombok generating
 * accessors and chainable setters and Swagger annotations documenting each field.
 */
package org.tellatro.pay.comm.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;

@ApiModel(description = "扩展对象")
@Data
@Accessors(chain = true)
public class Extra implements Serializable{
    /**
     * Fixed ID keeps Java deserialization of stored or transmitted instances working after
     * compatible field changes.
     */
    private static final long serialVersionUID = 6484106405952590434L;

    @ApiModelProperty(value = "公众号OpenID")
    private String openId;

    @ApiModelProperty(value = "productId")
    private String productId;

    @ApiModelProperty(value = "sceneInfo")
    private String sceneInfo;

    @ApiModelProperty(value = "checkName")
    private String checkName;

    @ApiModelProperty(value = "qrPayMode")
    private String qrPayMode;

    @ApiModelProperty(value = "qrcodeWidth")
    private String qrcodeWidth;

    @ApiModelProperty(value = "discountableAmount")
    private String discountableAmount;

    @ApiModelProperty(value = "undiscountableAmount")
    private String undiscountableAmount;

    @ApiModelProperty(value = "quitUrl")
    private String quitUrl;

    /**
     * Where the buyer's browser is sent after an Alipay PC payment completes, the synchronous
     * return.
     */
    @ApiModelProperty(value = "支付宝PC支付同步支付通知地址")
    private String returnUrl;
}
