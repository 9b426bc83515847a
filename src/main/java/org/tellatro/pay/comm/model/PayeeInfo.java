/*
 * Chainable payee record for transfers; the examples fill it with an Alipay logon id of type
 * ALIPAY_LOGON_ID, or with a WeChat openid and no type.
 */
package org.tellatro.pay.comm.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@ApiModel(description = "收款方信息")
public class PayeeInfo implements Serializable {

    @ApiModelProperty(value = "收款方唯一标识")
    private String identity;

    @ApiModelProperty(value = "收款方标识类型")
    private String identityType;

    @ApiModelProperty(value = "收款方真实姓名")
    private String name;
}
