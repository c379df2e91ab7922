/*
 * Builds a fresh toast on each call by inflating center_toast, setting the text in tips_msg with
 * the image as its top compound drawable, and showing it briefly in the centre of the screen.
 */
package com.ralnenex.common.view

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.ralnenex.common.R

/**
 * 图文Toast: a centred toast showing an image above a text, on the center_toast layout.
 */
object MyToast {

    fun showImgAndTextToast(context: Context?, @DrawableRes imgRes: Int, @StringRes textRes: Int) {
        // A null context makes the call do nothing.
        if (context == null) return
        val view = View.inflate(context, R.layout.center_toast, null)
        val tvMsg = view.findViewById<TextView>(R.id.tips_msg)
        tvMsg.setText(textRes)
        // 0 for the other sides means no drawable there; the image keeps its intrinsic size.
        tvMsg.setCompoundDrawablesWithIntrinsicBounds(0, imgRes, 0, 0)
        val toast = Toast(context)
        toast.view = view
        toast.duration = Toast.LENGTH_SHORT
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.show()
    }
}
