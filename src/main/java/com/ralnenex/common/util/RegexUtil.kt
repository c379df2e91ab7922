package com.ralnenex.common.util

/**
 * 正则校验工具
 */
object RegexUtil {

    /** A mainland China mobile number: 11 digits, starting with 1 and then 3-9. */
    fun checkMobile(mobile: String): Boolean = Regex("^1[3-9]\\d{9}$").matches(mobile)
}
