/*
 * A base fragment that sends HTTP requests through OkHttpUtils and passes the replies to
 * subclasses through two open hooks. loadData checks connectivity and may show the command loading
 * dialog. It then builds an MParam, lets the subclass fill it through initParams, and dispatches
 * on the API's HttpMethod. Every callback ends in the private three-argument disposeResult. That
 * method closes the loading dialog and sends a null response to the subclass when the request
 * failed or its body could not be handled. When the body reports an invalid login, it shows a
 * re-login prompt instead. Dialogs are created once and reused, and every show or dismiss helper
 * does nothing while the hosting activity is gone or finishing.
 */
package com.ralnenex.app.fragment

import android.content.Intent
import android.view.Gravity

import com.ralnenex.app.F
import com.ralnenex.app.activity.LoginActivity
import com.ralnenex.app.constants.API
import com.ralnenex.app.constants.HttpMethod
import com.ralnenex.app.dialog.CmdLoadingDialog
import com.ralnenex.app.dialog.LoadingDialog
import com.ralnenex.app.dialog.NewAlertsDialog
import com.ralnenex.app.dialog.NewHintDialog
import com.ralnenex.app.model.MParam
import com.ralnenex.app.result.Result
import com.ralnenex.common.dialog.OnHintListener
import com.ralnenex.common.dialog.OnNewClickListener
import com.ralnenex.common.fragment.BaseFragment
import com.ralnenex.common.util.L
import com.ralnenex.common.util.NetworkUtil
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.callback.StringCallback

import java.lang.reflect.Type

import okhttp3.Call

/**
 * 网络请求 Fragment 封装
 */
abstract class DataLoadFragment : BaseFragment() {

    /**
     * 获取请求参数（请求 Url，请求参数）
     */
    open fun initParams(param: MParam) {}

    /**
     * 响应结果处理
     */
    open fun disposeResult(api: API, response: String?) {}


    /**
     * Log tag used for request errors and the JSON request line.
     */
    private var TAG = "ServerApi"


    protected fun toJson(src: Any): String {
        return F.toJson(src)
    }

    protected fun <T> fromJson(json: String, clazz: Class<T>): T {
        return F.fromJson(json, clazz)
    }

    protected fun <T> fromJson(json: String, typeOfT: Type): T {
        return F.fromJson(json, typeOfT)
    }

    protected fun putString(key: String, value: String) {
        F.putString(key, value)
    }

    /**
     * A null from F falls back to defValue, so callers always get a non-null string.
     */
    protected fun getString(key: String, defValue: String): String {
        return F.getString(key, defValue) ?: defValue
    }

    protected fun putBoolean(key: String, value: Boolean) {
        F.putBoolean(key, value)
    }

    protected fun getBoolean(key: String, defValue: Boolean): Boolean {
        return F.getBoolean(key, defValue)
    }

    /**
     * 发起请求加载数据
     */
    protected fun loadData(api: API, loadHint: Boolean) {
        // With no network no request is sent, and the subclass gets a null response at once.
        // loadHint is passed as false here because no loading dialog has been shown yet.
        if (!NetworkUtil.isNetworkConnected(mContext!!)) {
            disposeResult(api, null, false)
            return
        }

        // Only the command loading dialog is tied to requests; the response path dismisses it,
        // never LoadingDialog.
        if (loadHint) {
            showCmdLoadingDialog()
        }

        // Calls the private overloads: the one building the MParam, then the one choosing the HTTP
        // method.
        loadData(initParams(api, loadHint))
    }


    /**
     * 显示loading框
     */
    private var mDataLoadingDialog: LoadingDialog? = null

    protected fun showLoadingDialog() {
        if (!isActivityExist()) return

        // Created on first use and then reused; the isShowing check keeps a repeat call from
        // showing it twice.
        if (mDataLoadingDialog == null)
            mDataLoadingDialog = LoadingDialog(mContext)
        if (mDataLoadingDialog?.isShowing == false) {
            mDataLoadingDialog?.show()
        }
    }

    protected fun dismissLoadingDialog() {
        if (!isActivityExist()) return

        if (mDataLoadingDialog?.isShowing == true) {
            mDataLoadingDialog?.dismiss()
        }
    }


    /**
     * 显示指令动画 Dialog
     */
    private var mCmdLoadingDialog: CmdLoadingDialog? = null

    protected fun showCmdLoadingDialog() {
        if (!isActivityExist())
            return

        if (mCmdLoadingDialog == null)
            mCmdLoadingDialog = CmdLoadingDialog(mContext)
        if (mCmdLoadingDialog?.isShowing == false)
            mCmdLoadingDialog?.show()
    }

    protected fun dismissCmdLoadingDialog() {
        if (!isActivityExist())
            return

        if (mCmdLoadingDialog?.isShowing == true) {
            mCmdLoadingDialog?.dismiss()
        }
    }


    /**
     * 检测当前 Activity 是否存在
     */
    private fun isActivityExist(): Boolean {
        // A detached fragment has no activity, so this returns false; it also returns false once
        // the activity is finishing or destroyed.
        val activity = activity ?: return false
        return !activity.isDestroyed && !activity.isFinishing
    }


    /**
     * 显示 AlertDialog
     */
    private var mNewAlertsDialog: NewAlertsDialog? = null

    /**
     * Each call overwrites the message, both button texts and the listener on the single shared
     * dialog. A call made while it is visible therefore updates it in place rather than stacking a
     * second one.
     */
    protected fun showNewAlertsDialog(msg: String, btnLeft: String, btnRight: String, l: OnNewClickListener) {
        if (!isActivityExist())
            return

        if (mNewAlertsDialog == null)
            mNewAlertsDialog = NewAlertsDialog(mContext)
        mNewAlertsDialog?.setMessage(msg)
        mNewAlertsDialog?.setLeftButton(btnLeft)
        mNewAlertsDialog?.setRightButton(btnRight)
        mNewAlertsDialog?.setOnNewClickListener(l)
        val lp = mNewAlertsDialog?.window?.attributes
        // Stretches the dialog window to the display width held by F before it is shown.
        lp?.width = F.mDisplayWidth
        mNewAlertsDialog?.window?.attributes = lp
        mNewAlertsDialog?.window?.setGravity(Gravity.CENTER)

        if (mNewAlertsDialog?.isShowing == false)
            mNewAlertsDialog?.show()
    }

    /**
     * 显示提示框
     * @param txt 文字提示语句
     */
    private var mNewHintDialog: NewHintDialog? = null

    protected fun showNewHintDialog(txt: String, listener: OnHintListener? = null) {
        if (!isActivityExist())
            return

        if (mNewHintDialog == null) {
            mNewHintDialog = NewHintDialog(mContext)
        }

        mNewHintDialog?.setTitleTxt(txt)
        // The listener defaults to null, which replaces any listener left from an earlier call on
        // the reused dialog.
        mNewHintDialog?.setOnHintListener(listener)
        val lp = mNewHintDialog?.window?.attributes
        lp?.width = F.mDisplayWidth
        mNewHintDialog?.window?.attributes = lp
        mNewHintDialog?.window?.setGravity(Gravity.CENTER)

        if (mNewHintDialog?.isShowing == false) {
            mNewHintDialog?.show()
        }
    }


    /**
     *  数据加载处理（Get Post）
     */

    private fun initParams(api: API, loadHint: Boolean): MParam {
        // A fresh MParam carries the api and loadHint through the callbacks; the subclass hook is
        // expected to set requestUrl and params on it.
        val param = MParam(api, loadHint)
        initParams(param)
        return param
    }

    private fun loadData(param: MParam) {
        // Any other HttpMethod value sends nothing, so neither result hook runs for that call.
        when (param.api.httpMethod) {
            HttpMethod.GET -> okHttpGet(param)
            HttpMethod.POST -> okHttpPost(param)
            HttpMethod.POST_JSON -> okHttpPostJson(param)
            else -> return
        }
    }

    private fun okHttpGet(param: MParam) {
        L.d("Get-Request:${param.requestUrl},params:${param.params}")

        // Sends params with the GET request and attaches F.headers to it.
        OkHttpUtils.get().url(param.requestUrl).params(param.params).headers(F.headers)
            .build()
            .execute(object : StringCallback() {
                override fun onResponse(response: String?, id: Int) {
                    L.d(response!!)
                    disposeResult(param.api, response, param.loadHint)
                }

                override fun onError(call: Call?, e: Exception?, id: Int) {
                    e?.message?.let { L.d(TAG, it) }
                    // A failed call is reported exactly like an offline one: the subclass sees a
                    // null response.
                    disposeResult(param.api, null, param.loadHint)
                }
            })
    }

    private fun okHttpPost(param: MParam) {
        L.d("Post-Request:${param.requestUrl},params:${param.params}")

        // Sends params as a form POST; success and failure reach disposeResult the same way as for
        // GET.
        OkHttpUtils.post().url(param.requestUrl).params(param.params).headers(F.headers)
            .build()
            .execute(object : StringCallback() {
                override fun onResponse(response: String?, id: Int) {
                    L.d(response!!)
                    disposeResult(param.api, response, param.loadHint)
                }

                override fun onError(call: Call?, e: Exception?, id: Int) {
                    e?.message?.let { L.d(TAG, it) }
                    disposeResult(param.api, null, param.loadHint)
                }
            })
    }

    private fun okHttpPostJson(param: MParam) {
        L.d(TAG, "Post-JSON-Request:${param.requestUrl},params:${F.toJson(param.params)}")

        // Serializes the whole params map to JSON and sends it as the body with a UTF-8 JSON media
        // type.
        OkHttpUtils
            .postString().url(param.requestUrl)
            .content(F.toJson(param.params))
            .mediaType(okhttp3.MediaType.parse("application/json; charset=utf-8"))
            .headers(F.headers)
            .build()
            .execute(object : StringCallback() {
                override fun onError(call: Call, e: Exception?, id: Int) {
                    e?.message?.let { L.d(TAG, it) }
                    disposeResult(param.api, null, param.loadHint)
                }

                override fun onResponse(response: String, id: Int) {
                    L.d(TAG, response)
                    disposeResult(param.api, response, param.loadHint)
                }
            })
    }

    /**
     * 解析结果
     */
    private fun disposeResult(api: API, response: String?, loadHint: Boolean) {
        // Dismissing first means every outcome below clears the dialog, including failures and the
        // re-login case.
        if (loadHint)
            dismissCmdLoadingDialog()
        if (response == null) {
            disposeResult(api, null)
            return
        }

        L.json(response)
        try {
            // The body is parsed into Result only to check the login flag; the subclass still
            // receives the raw string and parses it itself.
            val result = fromJson(response, Result::class.java)
            // On an invalid login the subclass hook is skipped entirely and the user is asked to
            // log in again.
            if (result.isLoginInvalid) {
                showReLoginDialog()
                return
            }

            disposeResult(api, response)

        } catch (e: Exception) {
            L.d(TAG, "数据处理错误")
            e.printStackTrace()
            // A body that cannot be handled counts as a failed request, so the subclass is told.
            disposeResult(api, null)
        }
    }

    /**
     * 登录失效
     */
    private fun showReLoginDialog() {
        // Logging out waits until the user acknowledges the hint.
        showNewHintDialog("登录失效，请重新登录", object : OnHintListener {
            override fun onHint() {
                reLogin()
            }
        })
    }

    /**
     * Login state is cleared first. LoginActivity then starts with NEW_TASK and CLEAR_TASK, which
     * removes every existing activity, so back cannot return to screens of the ended session.
     */
    private fun reLogin() {
        // 注销
        F.logout(mContext!!)

        // 登录
        switchActivity(LoginActivity::class.java, null, Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    }


    /**
     * 默认一次请求的数量
     */
    protected var TAKE_COUNT = 10

}
