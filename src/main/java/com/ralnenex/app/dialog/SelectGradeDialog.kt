/*
 * Bottom-sliding grade picker. setData fills the picker and preselects its first entry, the
 * picker's onSelect callback keeps mSelectGrade current, and the select button passes that grade
 * to the listener before dismissing. Cancel dismisses without a callback.
 */
package com.ralnenex.app.dialog

import android.content.Context
import android.view.View
import com.ralnenex.app.R
import com.ralnenex.app.model.Grade
import com.ralnenex.app.view.GradePickerView
import com.ralnenex.common.dialog.BaseDialog
import com.ralnenex.common.dialog.effects.EffectsType

/**
 * 选择年级弹窗
 */
class SelectGradeDialog(context: Context) : BaseDialog(context), View.OnClickListener,
    GradePickerView.OnSelectListener {

    private var mPvGrade: GradePickerView? = null

    /**
     * Holds the last grade reported by the picker, seeded by setData, and stays null until setData
     * or a selection.
     */
    private var mSelectGrade: Grade? = null
    private var mListener: OnSelectGradeListener? = null

    override fun initView() {
        mainView = findViewById(R.id.main)

        window?.setWindowAnimations(R.style.DialogSlideBottomAnimation)

        mPvGrade = findViewById(R.id.select_grade_pv)
    }

    override fun setListener() {
        super.setListener()
        for (id in intArrayOf(R.id.select_grade_tv_cancel, R.id.select_grade_tv_select)) {
            findViewById<View>(id).setOnClickListener(this)
        }
        mPvGrade?.setOnSelectListener(this)
    }

    override fun onClick(v: View?) {
        val id = v!!.id
        if (id == R.id.select_grade_tv_select) {
            // The grade may still be null if setData was never called.
            mListener?.onSelectGrade(mSelectGrade)
        }
        dismiss()
    }

    override fun onSelect(grade: Grade) {
        mSelectGrade = grade
    }

    fun setData(data: ArrayList<Grade>) {

        mPvGrade?.setData(data)
        // Seeds the result so confirming without scrolling returns the first grade; an empty list
        // throws here.
        mSelectGrade = data[0]
    }

    fun setOnSelectGradeListener(listener: OnSelectGradeListener) {
        mListener = listener
    }

    override fun getLayoutResID(): Int {
        return R.layout.select_grade_dialog
    }

    override fun initEffectsType(): EffectsType? {
        return null
    }

    interface OnSelectGradeListener {
        fun onSelectGrade(grade: Grade?)
    }
}
