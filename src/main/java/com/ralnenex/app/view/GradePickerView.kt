/*
 * Specialises ListPickerView for Grade items, labelled by their name, and turns the base class's
 * user-scroll callback into the OnSelectListener interface that callers implement.
 */
package com.ralnenex.app.view

import android.content.Context
import android.util.AttributeSet
import com.ralnenex.app.model.Grade

/**
 * 年级选择器，显示年级名称
 */
class GradePickerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ListPickerView<Grade>(context, attrs, { it.name }) {

    fun setOnSelectListener(listener: OnSelectListener) {
        setOnPickListener { listener.onSelect(it) }
    }

    interface OnSelectListener {
        fun onSelect(grade: Grade)
    }
}
