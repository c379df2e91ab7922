/*
 * Lets the user pick a do-not-disturb period as start and end hour and minute from four wheel
 * pickers, and reports it as zero-padded strings. onCreate fills the wheels and seeds the four
 * fields with a 07:30 to 08:30 default. The picker listeners registered in setListener overwrite
 * those fields as the wheels move, and onClick checks the period before calling the listener. An
 * invalid period shows a centered toast and keeps the dialog open, while cancel dismisses without
 * a callback.
 */
package com.ralnenex.app.dialog

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import com.dovar.dtoast.DToast
import com.ralnenex.app.R
import com.ralnenex.app.view.HourPickerView
import com.ralnenex.app.view.MinutePickerView
import com.ralnenex.common.dialog.BaseDialog
import com.ralnenex.common.dialog.effects.EffectsType
import com.ralnenex.common.util.NumberParser

class SelectNotDisturbPeriodDialog(context: Context) : BaseDialog(context), View.OnClickListener {

    private var mPvStartHour: HourPickerView? = null
    private var mPvStartMinute: MinutePickerView? = null

    private var mPvEndHour: HourPickerView? = null
    private var mPvEndMinute: MinutePickerView? = null

    /**
     * The four time fields hold the text currently shown on each wheel, such as "07", and are what
     * gets reported.
     */
    private var mStartHour: String = ""
    private var mStartMinute: String = ""

    private var mEndHour: String = ""
    private var mEndMinute: String = ""

    private var mListener: OnSelectPeriodListener? = null

    override fun initView() {
        mainView = findViewById(R.id.main)

        window?.setWindowAnimations(R.style.DialogSlideBottomAnimation)

        mPvStartHour = findViewById(R.id.select_not_disturb_pv_start_hour)
        mPvStartMinute = findViewById(R.id.select_not_disturb_pv_start_minute)
        mPvEndHour = findViewById(R.id.select_not_disturb_pv_end_hour)
        mPvEndMinute = findViewById(R.id.select_not_disturb_pv_end_minute)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val hour: ArrayList<String> = ArrayList<String>()
        for (i in 0..23) {
            // Pads single digits, so 7 becomes "07" and 15 stays "15"; the list index equals the
            // hour.
            hour.add(if (i < 10) "0$i" else "" + i)
        }
        val minute: ArrayList<String> = ArrayList<String>()
        for (i in 0..59) {
            minute.add(if (i < 10) "0$i" else "" + i)
        }
        mPvStartHour?.setData(hour)
        // Index and list item are used together so the wheel and the field agree. The fields
        // otherwise change only through the select callbacks, so a confirm without scrolling would
        // report empty strings.
        mPvStartHour?.setSelected(7)
        mStartHour = hour[7]

        mPvStartMinute?.setData(minute)
        mPvStartMinute?.setSelected(30)
        mStartMinute = minute[30]

        mPvEndHour?.setData(hour)
        mPvEndHour?.setSelected(8)
        mEndHour = hour[8]

        mPvEndMinute?.setData(minute)
        mPvEndMinute?.setSelected(30)
        mEndMinute = minute[30]
    }

    override fun setListener() {
        super.setListener()

        for (id in intArrayOf(R.id.select_not_disturb_tv_cancel, R.id.select_not_disturb_tv_select)) {
            findViewById<View>(id).setOnClickListener(this)
        }
        mPvStartHour?.setOnSelectListener(object : HourPickerView.OnSelectListener {
            override fun onSelect(hour: String) {
                mStartHour = hour
            }
        })
        mPvStartMinute?.setOnSelectListener(object : MinutePickerView.OnSelectListener {
            override fun onSelect(minute: String) {
                mStartMinute = minute
            }
        })

        mPvEndHour?.setOnSelectListener(object : HourPickerView.OnSelectListener {
            override fun onSelect(hour: String) {
                mEndHour = hour
            }
        })
        mPvEndMinute?.setOnSelectListener(object : MinutePickerView.OnSelectListener {
            override fun onSelect(minute: String) {
                mEndMinute = minute
            }
        })
    }

    override fun onClick(v: View?) {
        val id: Int = v!!.id
        if (id == R.id.select_not_disturb_tv_select) {
                // Requires start to be strictly before end on the same day: 22:00 to 06:00 fails
                // on hours, 08:30 to 08:30 fails on minutes, and 08:00 to 08:30 passes.
                if (NumberParser.parseInt(mStartHour) > NumberParser.parseInt(mEndHour) || ((NumberParser.parseInt(mStartHour) == NumberParser.parseInt(mEndHour))
                            && NumberParser.parseInt(mStartMinute) >= NumberParser.parseInt(mEndMinute))) {
                    // The toast asks the user to choose a valid period.
                    DToast.make(mContext)
                        .setView(View.inflate(mContext, R.layout.center_toast, null))
                        .setText(R.id.tips_msg, "请选择正确的时间段")
                        .setGravity(Gravity.CENTER, 0, 0)
                        .show()
                    // Returning here skips dismiss so the user can correct the wheels.
                    return
                }
                mListener?.onSelectPeriod(mStartHour, mStartMinute, mEndHour, mEndMinute)
        }
        // Reached by cancel and by a valid confirm.
        dismiss()
    }

    fun setOnSelectPeriodListener(listener: OnSelectPeriodListener) {
        mListener = listener
    }

    override fun getLayoutResID(): Int {
        return R.layout.select_not_disturb_period_dialog
    }

    override fun initEffectsType(): EffectsType? {
        return null
    }

    interface OnSelectPeriodListener {
        fun onSelectPeriod(
            startHour: String,
            startMinute: String,
            endHour: String,
            endMinute: String
        )
    }
}
