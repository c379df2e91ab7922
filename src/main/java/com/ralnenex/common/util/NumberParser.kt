package com.ralnenex.common.util

import java.util.Locale

/**
 * 解析数字的常用类
 *
 */
object NumberParser {

    private var TAG = "NumberParser"

    /**
     * 转成long型
     *
     * @param s
     * @return
     */
    fun parseLong(s: String): Long {
        // Returns 0 when parsing fails, so a failure cannot be told apart from an input of "0".
        var result: Long = 0
        try {
            result = java.lang.Long.parseLong(s)
        } catch (e: Exception) {
            L.e(TAG, e.toString())
        }

        return result
    }

    /**
     * 转成long型,带默认值
     *
     * @param s
     * @param defaultValue
     * @return
     */
    fun parseLong(s: String, defaultValue: Long): Long {
        // Returns defaultValue when parsing fails, for example parseLong("abc", -1) gives -1.
        var result = defaultValue
        try {
            result = java.lang.Long.parseLong(s)
        } catch (e: Exception) {
            L.e(TAG, e.toString())
        }

        return result
    }

    /**
     * 转成int型
     *
     * @param s
     * @return
     */
    fun parseInt(s: String): Int {
        // Returns 0 when parsing fails, including for values outside the Int range such as
        // "3000000000".
        var result = 0
        try {
            result = Integer.parseInt(s)
        } catch (e: Exception) {
            L.e(TAG, e.toString())
        }

        return result
    }

    /**
     * 转成int型,带默认值
     *
     * @param s
     * @param defaultValue
     * @return
     */
    fun parseInt(s: String, defaultValue: Int): Int {
        var result = defaultValue
        try {
            result = Integer.parseInt(s)
        } catch (e: Exception) {
            L.e(TAG, e.toString())
        }

        return result
    }

    /**
     * 转成double
     *
     * @param s
     * @return
     */
    fun parseDouble(s: String): Double {
        // Returns 0.0 when parsing fails; the text may carry surrounding spaces, which
        // Double.parseDouble trims.
        var re = 0.0
        try {
            re = java.lang.Double.parseDouble(s)
        } catch (e: Exception) {
            L.e(TAG, e.toString())
        }

        return re
    }

    /**
     * 转成double,带默认值
     *
     * @param s
     * @param defaultValue
     * @return
     */
    fun parseDouble(s: String, defaultValue: Double): Double {
        var re = defaultValue
        try {
            re = java.lang.Double.parseDouble(s)
        } catch (e: Exception) {
            L.e(TAG, e.toString())
        }

        return re
    }

    fun NumberFormat(f: Float, m: Int): String {
        // Rounds to m decimals, for example f = 3.14159 and m = 2 gives "3.14".
        // Always with a decimal point, whatever the default locale, so that the text parses back.
        return String.format(Locale.US, "%." + m + "f", f)
    }

    fun NumberFormatFloat(f: Float, m: Int): Float {
        // Rounds via the formatted string, so 2.675 with m = 2 comes back as the nearest float to
        // the printed value.
        return NumberFormat(f, m).toFloat()
    }
}
