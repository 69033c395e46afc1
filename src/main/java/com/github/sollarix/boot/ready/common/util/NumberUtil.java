package com.github.sollarix.boot.ready.common.util;

import java.math.BigDecimal;

/**
 * 数字工具
 */
public class NumberUtil {

    /**
     * a - b, exact for any Number, through its decimal text.
     */
    public static BigDecimal subtract(Number a, Number b) {
        return new BigDecimal(a.toString()).subtract(new BigDecimal(b.toString()));
    }
}
