/*
 * Bottom-sliding picker for the user's region with a caller-supplied title. setData fills the
 * title and wheel and seeds the result with the first entry, and the wheel's onSelect callback
 * replaces it as the user scrolls. The select button reports the result to the listener before
 * dismissing, while cancel only dismisses.
 */
package com.ralnenex.app.dialog

import android.content.Context
import android.view.View
import android.widget.TextView
import com.ralnenex.app.R
import com.ralnenex.app.view.RegionPickerView
import com.ralnenex.common.dialog.BaseDialog
import com.ralnenex.common.dialog.effects.EffectsType

/**
 * 选择所在区域弹窗
 */
class SelectRegionDialog(context: Context) : BaseDialog(context), View.OnClickListener,
    RegionPickerView.OnSelectListener {

    private var mTvTitle: TextView? = null
    private var mPvRegion: RegionPickerView? = null

    /**
     * Starts empty, so confirming before setData reports an empty string.
     */
    private var mSelectRegion: String = ""
    private var mListener: OnSelectRegionListener? = null

    override fun initView() {
        mainView = findViewById(R.id.main)

        window?.setWindowAnimations(R.style.DialogSlideBottomAnimation)

        mTvTitle = findViewById(R.id.select_region_tv_title)
        mPvRegion = findViewById(R.id.select_region_pv)
    }

    override fun setListener() {
        super.setListener()
        for (id in intArrayOf(R.id.select_region_tv_cancel, R.id.select_region_tv_select)) {
            findViewById<View>(id).setOnClickListener(this)
        }
        mPvRegion?.setOnSelectListener(this)
    }

    override fun onClick(v: View?) {
        val id: Int = v!!.id
        if (id == R.id.select_region_tv_select) {
            mListener?.onSelectRegion(mSelectRegion)
        }
        dismiss()
    }

    override fun onSelect(region: String) {
        mSelectRegion = region
    }

    fun setData(title: String, data: ArrayList<String>) {
        // The title and wheel are skipped if this runs before initView has looked them up, though
        // the selection is still seeded.
        mTvTitle?.text = title
        mPvRegion?.setData(data)
        // An empty list throws here; a non-empty one makes confirming without scrolling return its
        // first entry.
        mSelectRegion = data[0]
    }

    fun setOnSelectRegionListener(listener: OnSelectRegionListener) {
        mListener = listener
    }

    override fun getLayoutResID(): Int {
        return R.layout.select_region_dialog
    }

    override fun initEffectsType(): EffectsType? {
        return null
    }

    interface OnSelectRegionListener {
        fun onSelectRegion(region: String)
    }
}
