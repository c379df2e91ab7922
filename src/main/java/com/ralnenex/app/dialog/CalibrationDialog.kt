/*
 * Shows a calibration panel whose two confirm buttons forward bow and bias calibration requests to
 * a registered listener, while a close button dismisses it. Clicks are routed through one onClick
 * by view id, and the confirm actions leave the dialog open so both calibrations can be run in one
 * visit.
 */
package com.ralnenex.app.dialog

import android.content.Context
import android.view.View
import com.ralnenex.app.R
import com.ralnenex.common.dialog.BaseDialog
import com.ralnenex.common.dialog.effects.EffectsType

class CalibrationDialog(context: Context) : BaseDialog(context),
    View.OnClickListener {
    private var mListener: OnCalibrationActionListener? = null

    override fun initView() {
        // Back press dismisses the dialog, but a tap outside it does not.
        setCancelable(true)
        setCanceledOnTouchOutside(false)

        mainView = findViewById(R.id.main)
    }

    override fun setListener() {
        super.setListener()
        for (id in intArrayOf(R.id.calibration_btn_bow_confirm, R.id.calibration_btn_bias_confirm, R.id.calibration_btn_close)) {
            findViewById<View>(id).setOnClickListener(this)
        }
    }

    override fun onClick(v: View?) {
        when(v?.id){
            R.id.calibration_btn_bow_confirm ->{
                // Confirm buttons do not dismiss, and with no listener set the click does nothing.
                mListener?.onCalibrationBow()
            }
            R.id.calibration_btn_bias_confirm ->{
                mListener?.onCalibrationBias()
            }
            R.id.calibration_btn_close ->{
                dismiss()
            }
        }
    }

    fun setOnCalibrationActionListener(listener: OnCalibrationActionListener) {
        mListener = listener
    }

    override fun getLayoutResID(): Int {
        return R.layout.calibration_dialog
    }

    override fun initEffectsType(): EffectsType? {
        return null
    }

    interface OnCalibrationActionListener {
        fun onCalibrationBow()
        fun onCalibrationBias()
    }
}
