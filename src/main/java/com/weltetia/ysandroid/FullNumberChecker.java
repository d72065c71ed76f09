package com.weltetia.ysandroid;

import java.math.BigDecimal;

public class FullNumberChecker {
    /**
     * For example, 2.500 strips to 2.5 (scale 1, false), while 300.00 strips to 3E+2 (scale -2,
     * true).
     */
    public static boolean isFullNumber(BigDecimal x) {
        // Whole when no fractional digits remain after stripping trailing zeros
        return x.stripTrailingZeros().scale() <= 0;
    }
}
