/*
 * Loads the agreement text once, when the screen starts, and shows its title and content. init
 * binds the two text views and the back button, then requests GET_AGREEMENT. disposeResult parses
 * the reply into the views.
 */
package com.ralnenex.app.activity

import android.view.View
import android.widget.TextView
import com.ralnenex.app.R
import com.ralnenex.app.constants.API
import com.ralnenex.app.result.ResultGetAgreement
import com.ralnenex.common.view.MyToast

class AgreementActivity : DataLoadActivity(), View.OnClickListener {

    private lateinit var mTvTitle: TextView
    private lateinit var mTvContent: TextView

    override fun init() {
        initView()
        setListener()
        loadData(API.GET_AGREEMENT, true)
    }

    override fun getLayoutResID(): Int = R.layout.activity_agreement

    private fun initView() {
        mTvTitle = findViewById(R.id.agreement_tv_title)
        mTvContent = findViewById(R.id.agreement_tv_content)
    }

    private fun setListener() {
        for (id in intArrayOf(R.id.btn_back)) {
            findViewById<View>(id).setOnClickListener(this)
        }
    }

    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.btn_back -> finish()
        }
    }

    /**
     * Failures are reported in two ways: a null response shows the generic error toast, while a
     * reply not marked successful shows the server's msg. In both cases the text views are left as
     * they are.
     */
    override fun disposeResult(api: API, response: String?) {
        if (response == null) {
            MyToast.showImgAndTextToast(this, R.mipmap.img_tip_error, R.string.request_error)
            return
        }
        when(api) {
            API.GET_AGREEMENT -> {
                val resultGetAgreement = response.fromJson(ResultGetAgreement::class.java)
                if (!resultGetAgreement.isSuccess) {
                    showToast(resultGetAgreement.msg)
                    return
                }
                val info = resultGetAgreement.info
                // When a successful reply carries no info, nothing is displayed and no message is
                // shown.
                if (info != null) {
                    mTvTitle.text = info.title
                    mTvContent.text = info.content
                }
            }
            else -> {}
        }
    }
}
