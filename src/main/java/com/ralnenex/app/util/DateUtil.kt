/*
 * Formats and parses dates with SimpleDateFormat in the default locale, building a new formatter
 * on every call, so no formatter is shared between threads.
 */
package com.ralnenex.app.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateUtil {
    /**
     * 日期按格式转成字符串，如 "HH" 得到当前小时 "09"
     */
    fun dateToString(date: Date, pattern: String): String {
        return SimpleDateFormat(pattern, Locale.getDefault()).format(date)
    }

    /**
     * 字符串按格式转成日期；格式不符时抛出 ParseException
     */
    fun stringToDate(str: String, pattern: String): Date {
        return SimpleDateFormat(pattern, Locale.getDefault()).parse(str)!!
    }
}
