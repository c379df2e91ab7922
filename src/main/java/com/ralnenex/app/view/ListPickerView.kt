package com.ralnenex.app.view

import android.content.Context
import android.util.AttributeSet
import android.widget.NumberPicker

/**
 * 滚轮选择器：显示列表中每一项的文字，用户滚动选中某项时回调
 * Shared by the hour, minute, region and grade pickers; a selection set in code is not reported.
 */
open class ListPickerView<T>(context: Context, attrs: AttributeSet?, private val label: (T) -> String) :
    NumberPicker(context, attrs) {

    private var mData: List<T> = emptyList()

    init {
        // The text is not editable; the item is chosen by scrolling only.
        descendantFocusability = FOCUS_BLOCK_DESCENDANTS
    }

    fun setData(data: List<T>) {
        // Copied so that later changes to the caller's list cannot shift which index maps to which
        // item.
        mData = ArrayList(data)
        // The old labels are dropped first, because NumberPicker rejects a range longer than them.
        displayedValues = null
        minValue = 0
        // An empty list still leaves one position, 0. The pick listener ignores it because mData
        // is empty.
        maxValue = if (data.isEmpty()) 0 else data.size - 1
        if (data.isNotEmpty()) displayedValues = data.map(label).toTypedArray()
    }

    /**
     * 选中第index项
     */
    fun setSelected(index: Int) {
        // Setting the value in code does not call the pick listener.
        value = index
    }

    protected fun setOnPickListener(onPick: (T) -> Unit) {
        // The bound check covers the empty list, where position 0 has no item.
        setOnValueChangedListener { _, _, newVal -> if (newVal < mData.size) onPick(mData[newVal]) }
    }
}
