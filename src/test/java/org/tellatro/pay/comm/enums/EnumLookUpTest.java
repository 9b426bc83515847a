/*
 * Pins the enum lookups that the services and PayExample rely on: codes match in any letter case,
 * unknown or null codes give null, and different product codes can share one biz scene.
 */
package org.tellatro.pay.comm.enums;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class EnumLookUpTest {

    @Test
    void lookUps() {
        assertEquals("aliPcPayService", PayServiceEnum.receServcieName("alipay_pc"));
        assertNull(PayServiceEnum.receServcieName("ALIPAY"));
        assertNull(PayServiceEnum.receServcieName(null));
        assertEquals("DIRECT_TRANSFER", BizSceneEnum.receCode(ProductCodeEnum.TRANS_BANKCARD_NO_PWD.getCode()));
        assertEquals("PERSONAL_COLLECTION", BizSceneEnum.receCode("STD_RED_PACKET"));
        assertNull(BizSceneEnum.receCode("TRANS_OTHER"));
        assertEquals("C2C现金红包-领红包", BizSceneEnum.receName("personal_collection"));
        assertEquals("单笔无密转账到支付宝账户", ProductCodeEnum.receName("trans_account_no_pwd"));
        assertNull(ProductCodeEnum.receName("OTHER"));
    }
}
