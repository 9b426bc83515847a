/*
 * Lists product codes with display names; receName looks a name up by code, and BizSceneEnum
 * groups these codes per scene.
 */
package org.tellatro.pay.comm.enums;

import java.util.Arrays;
import java.util.Optional;

/**
 * 产品码
 */
public enum ProductCodeEnum {

    STD_RED_PACKET("STD_RED_PACKET", "收发现金红包"),
    TRANS_ACCOUNT_NO_PWD("TRANS_ACCOUNT_NO_PWD", "单笔无密转账到支付宝账户"),
    TRANS_BANKCARD_NO_PWD("TRANS_BANKCARD_NO_PWD", "单笔无密转账到银行卡");


    /**
     * Same strings that appear inside BizSceneEnum productCode lists.
     */
    private String code;
    private String name;



    ProductCodeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }
    /**
     * 产品描述
     * */
    public static String receName(String code) {
        // Case-insensitive, so std_red_packet returns the red packet name; an unknown or null code
        // returns null.
        Optional<String> optionName = Arrays.asList(ProductCodeEnum.values())
                .stream().filter(tEnum -> tEnum.getCode().equalsIgnoreCase(code))
                .map(tEnum -> tEnum.getName()).findFirst();
        if (optionName.isPresent()) {
            return optionName.get();
        }
        return null;
    }



    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }


}
