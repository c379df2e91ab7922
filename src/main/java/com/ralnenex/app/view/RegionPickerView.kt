/*
 * Shows province or city names exactly as given and forwards the name picked by the user's scroll
 * to an OnSelectListener.
 */
package com.ralnenex.app.view

import android.content.Context
import android.util.AttributeSet

/**
 * 省份或城市选择器
 */
class RegionPickerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ListPickerView<String>(context, attrs, { it }) {

    fun setOnSelectListener(listener: OnSelectListener) {
        setOnPickListener { listener.onSelect(it) }
    }

    interface OnSelectListener {
        fun onSelect(region: String)
    }
}
