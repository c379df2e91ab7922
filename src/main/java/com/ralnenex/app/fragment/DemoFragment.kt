/*
 * A DataLoadFragment subclass with empty hooks for views, clicks, request parameters and per-API
 * handling; its one working behavior is an error toast on any failed request.
 */
package com.ralnenex.app.fragment

import android.view.View

import com.ralnenex.app.R
import com.ralnenex.app.constants.API
import com.ralnenex.app.model.MParam
import com.ralnenex.common.view.MyToast

class DemoFragment : DataLoadFragment(), View.OnClickListener {

    override fun init() {
        initView()
        setListener()
    }

    // 设置控件ID
    private fun initView() {
    }

    // 设置事件监听
    private fun setListener() {
    }

    override fun onClick(v: View?) {
        when (v?.id) {

        }
    }

    override fun initParams(param: MParam) {
        when (param.api) {

            else -> {}
        }
    }

    override fun disposeResult(api: API, response: String?) {
        when (api) {

            else -> {}
        }

        // The elvis fires only for a null response, which covers offline, request errors and
        // unhandled bodies, and it runs after the per-API branch.
        response ?: MyToast.showImgAndTextToast(mContext, R.mipmap.img_tip_error, R.string.request_error)
    }

    override fun getLayoutResID(): Int {
        return R.layout.fragment_demo
    }
}
