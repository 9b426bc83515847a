/*
 * Maps business scenes to display names and to comma-separated product codes, with static lookups
 * from a scene code or a product code.
 */
package org.tellatro.pay.comm.enums;

import java.util.Arrays;
import java.util.Optional;

/**
 * 业务场景
 */
public enum BizSceneEnum {
    /**
     * 领红包-C2C现金红包
     */
    PERSONAL_COLLECTION("PERSONAL_COLLECTION", "C2C现金红包-领红包", "STD_RED_PACKET"),
    /**
     * B2C现金红包、单笔无密转账到支付宝/银行卡
     */
    DIRECT_TRANSFER("DIRECT_TRANSFER", "B2C现金红包、单笔无密转账到支付宝/银行卡", "TRANS_ACCOUNT_NO_PWD,TRANS_BANKCARD_NO_PWD");

    private String code;
    private String name;
    /**
     * Comma-separated list of ProductCodeEnum codes served by this scene.
     */
    private String productCode;

    BizSceneEnum(String code, String name, String productCode) {
        this.code = code;
        this.name = name;
        this.productCode = productCode;
    }

    /**
     * 业务场景描述
     */
    public static String receName(String code) {
        // Case-insensitive match on the scene code; returns null when none matches, including for
        // a null code.
        Optional<String> optionName = Arrays.asList(BizSceneEnum.values())
                .stream().filter(tEnum -> tEnum.getCode().equalsIgnoreCase(code))
                .map(tEnum -> tEnum.getName()).findFirst();
        if (optionName.isPresent()) {
            return optionName.get();
        }
        return null;
    }

    /**
     * 业务场景代码
     */
    public static String receCode(String productCode) {
        // Substring match, so TRANS_BANKCARD_NO_PWD yields DIRECT_TRANSFER and a partial string
        // like TRANS matches too; matching is case-sensitive, nothing found returns null, and a
        // null argument throws NullPointerException.
        Optional<String> optionCode = Arrays.asList(BizSceneEnum.values())
                .stream().filter(tEnum -> tEnum.getProductCode().contains(productCode))
                .map(tEnum -> tEnum.getCode()).findFirst();
        if (optionCode.isPresent()) {
            return optionCode.get();
        }
        return null;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getProductCode() {
        return productCode;
    }
}
