/*
 * Screen built on DataLoadActivity that inflates its layout and closes when the back button is
 * pressed. Its request hooks add no parameters, and a failed request shows an error toast.
 */
package com.ralnenex.app.activity

import android.view.View
import com.ralnenex.app.R
import com.ralnenex.app.constants.API
import com.ralnenex.app.model.MParam
import com.ralnenex.common.view.MyToast

class DemoActivity : DataLoadActivity(), View.OnClickListener {

    override fun getLayoutResID(): Int {
        return R.layout.activity_demo
    }

    override fun init() {
        initView()
        setListener()
    }

    private fun initView() {

    }

    private fun setListener() {
        // Click targets are listed by id, so another view can share onClick by adding its id here
        // and a branch in the when.
        val listenerIds = intArrayOf(
            R.id.btn_back
        )
        for (id in listenerIds) {
            findViewById<View>(id).setOnClickListener(this)
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_back -> finish()
            else -> {
            }
        }
    }

    override fun initParams(param: MParam) {
        val api = param.api
    }

    override fun disposeResult(api: API, response: String?) {
        // A null response covers no network, a failed call and a body the base class could not
        // handle, so all three show the same error toast.
        if (response == null) {
            MyToast.showImgAndTextToast(this, R.mipmap.img_tip_error, R.string.request_error)
            return
        }

    }
}
