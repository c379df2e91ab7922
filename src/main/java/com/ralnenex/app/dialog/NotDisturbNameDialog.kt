/*
 * Collects a name in a text field and hands it to a listener on confirm. setNameTxt prefills the
 * field, which works only once initView has found it. Any click other than an accepted confirm,
 * such as cancel, just dismisses.
 */
package com.ralnenex.app.dialog

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import com.ralnenex.app.R
import com.ralnenex.common.dialog.BaseDialog
import com.ralnenex.common.dialog.effects.EffectsType

class NotDisturbNameDialog(context: Context) : BaseDialog(context), View.OnClickListener {
    private var mEtName: EditText? = null

    private var mListener: OnNotDisturbNameListener? = null

    override fun initView() {
        mainView = findViewById(R.id.main)

        mEtName = findViewById(R.id.not_disturb_name_et_name)
    }

    override fun setListener() {
        super.setListener()
        for (id in intArrayOf(R.id.not_disturb_name_btn_cancel, R.id.not_disturb_name_btn_confirm)) {
            findViewById<View>(id).setOnClickListener(this)
        }
    }

    override fun onClick(v: View?) {
        when(v?.id){
            R.id.not_disturb_name_btn_confirm ->{
                val name: String = mEtName?.text.toString()
                // An empty entry returns before dismiss, so the dialog stays open and the listener
                // is not called.
                if(TextUtils.isEmpty(name) ){
                    return
                }
                mListener?.onNotDisturbNameInput(name)
            }
        }
        // Reached by cancel and by a confirm with text, which has already been reported.
        dismiss()
    }

    fun setNameTxt(name:String){
        // Does nothing if called before initView has looked up the field.
        mEtName?.setText(name)
    }

    fun setOnNotDisturbNameListener(listener: OnNotDisturbNameListener) {
        mListener = listener
    }

    override fun getLayoutResID(): Int {
        return R.layout.not_disturb_name_dialog
    }

    override fun initEffectsType(): EffectsType? {
        return null
    }

    interface OnNotDisturbNameListener {
        fun onNotDisturbNameInput(name:String)
    }
}
