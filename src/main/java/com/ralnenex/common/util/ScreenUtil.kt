package com.ralnenex.common.util

import android.content.Context

/**
 * 屏幕尺寸工具: the display size in pixels.
 */
object ScreenUtil {

    /**
     * Follows the current orientation, so width and height swap on rotation.
     */
    fun getDisplayWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

    fun getDisplayHeight(context: Context): Int = context.resources.displayMetrics.heightPixels
}
