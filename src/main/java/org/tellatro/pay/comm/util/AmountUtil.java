/*
 * Cents-to-yuan text; fractional cents round half up, so "12.5" gives "0.13", and non-numeric text
 * throws NumberFormatException.
 */
package org.tellatro.pay.comm.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class AmountUtil {

    /**
     * 分转元: an amount in cents as yuan with two decimals, "1250" gives "12.50".
     */
    public static String convertCent2Dollar(String amount) {
        return new BigDecimal(amount).movePointLeft(2).setScale(2, RoundingMode.HALF_UP).toString();
    }
}
