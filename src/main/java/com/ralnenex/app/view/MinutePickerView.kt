/*
 * Shows minute texts exactly as given, so padding such as "07" must already be in the data, and
 * forwards user scrolls to an OnSelectListener.
 */
package com.ralnenex.app.view

import android.content.Context
import android.util.AttributeSet

/**
 * 分钟选择器，显示补零的两位文字，如 "07"
 */
class MinutePickerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ListPickerView<String>(context, attrs, { it }) {

    fun setOnSelectListener(listener: OnSelectListener) {
        setOnPickListener { listener.onSelect(it) }
    }

    interface OnSelectListener {
        fun onSelect(text: String)
    }
}
