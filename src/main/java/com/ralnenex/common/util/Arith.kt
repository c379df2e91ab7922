package com.ralnenex.common.util

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * 精确的浮点数运算 (decimal arithmetic through BigDecimal, so 0.1 + 0.2 gives 0.3)
 */
object Arith {

    /**
     * valueOf goes through the double's shortest decimal string, so 0.1 is taken as exactly 0.1
     * rather than its binary expansion.
     */
    fun add(v1: Double, v2: Double): Double =
            BigDecimal.valueOf(v1).add(BigDecimal.valueOf(v2)).toDouble()

    /** v1 / v2 rounded half-up to scale decimals. */
    fun div(v1: Double, v2: Double, scale: Int): Double =
            BigDecimal.valueOf(v1).divide(BigDecimal.valueOf(v2), scale, RoundingMode.HALF_UP).toDouble()

    /** Rounds half-up to two decimals, e.g. 1.5 stays 1.5 and 1.3333 gives 1.33. */
    fun convert2Price(v: Double): Double =
            BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP).toDouble()
}
