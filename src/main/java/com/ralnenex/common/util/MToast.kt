package com.ralnenex.common.util

import android.content.Context
import android.widget.Toast

/**
 * 系统的Toast管理,写成单例模式,除去Toast重复显示的影响
 *
 */
object MToast {

    private var toast: Toast? = null

    fun showText(context: Context, resId: Int) {
        val text = context.getString(resId)
        showText(context, text)
    }

    fun showText(context: Context, text: String) {
        // One shared Toast is reused, so a new message replaces the showing one instead of
        // queuing. It keeps the application context, so no screen is held after it closes.
        if (toast == null) {
            toast = Toast.makeText(context.applicationContext, text, Toast.LENGTH_SHORT)
        } else {
            toast!!.setText(text)
        }
        toast!!.show()
    }
}
