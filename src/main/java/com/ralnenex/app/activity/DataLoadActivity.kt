/*
 * Base activity that sends HTTP requests through OkHttpUtils and hands each reply to a subclass
 * hook. A call to loadData(api, loadHint) first checks the network and may show a loading dialog.
 * It then builds an MParam that the subclass fills in initParams, and sends it as GET, POST or a
 * JSON POST according to api.httpMethod. Every outcome reaches the private disposeResult. That
 * method closes the dialog, checks the body for an invalid login and passes the raw string, or
 * null on failure, to the open disposeResult. The dialogs are created when first needed, reused
 * afterwards, and skipped once the activity is finishing or destroyed.
 */
package com.ralnenex.app.activity

import android.content.Intent
import android.text.TextUtils
import android.view.Gravity
import com.ralnenex.app.F
import com.ralnenex.app.constants.API
import com.ralnenex.app.constants.HttpMethod
import com.ralnenex.app.dialog.CmdLoadingDialog
import com.ralnenex.app.dialog.LoadingDialog
import com.ralnenex.app.dialog.NewAlertsDialog
import com.ralnenex.app.dialog.NewHintDialog
import com.ralnenex.app.model.MParam
import com.ralnenex.app.result.Result
import com.ralnenex.common.activity.BaseActivity
import com.ralnenex.common.dialog.OnHintListener
import com.ralnenex.common.dialog.OnNewClickListener
import com.ralnenex.common.util.L
import com.ralnenex.common.util.NetworkUtil
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.callback.StringCallback
import okhttp3.Call
import okhttp3.MediaType
import java.lang.reflect.Type

open abstract class DataLoadActivity : BaseActivity() {

    /**
     * Log tag used for request errors and for logging JSON POST requests and replies.
     */
    private var TAG = "ServerApi"
    /**
     * Default page size for subclasses that page their requests; it is a protected var, so a
     * subclass can change it.
     */
    protected var TAKE_COUNT = 10 //默认每页加载10个数据
    /**
     * Each dialog field starts null, is built on its first show and then reused, so a later call
     * overwrites the text and listener set by an earlier one.
     */
    private var mNewAlertsDialog: NewAlertsDialog? = null
    private var mNewHintDialog: NewHintDialog? = null
    private var mCmdLoadingDialog: CmdLoadingDialog? = null
    private var mDataLoadingDialog: LoadingDialog? = null

    /**
     * 将一个对象转换成json
     */
    protected fun toJson(src: Any): String {
        return F.toJson(src)
    }

    /**
     * 将json转换成对象
     */
    protected fun <T> fromJson(json: String, clazz: Class<T>): T {
        return F.fromJson(json, clazz)
    }

    protected fun <T> fromJson(json: String, typeOfT: Type): T {
        return F.fromJson(json, typeOfT)
    }

    /**
     * The JVM name is needed because this extension compiles to fromJson(String, Class), the same
     * signature as the method above, and the two would clash.
     */
    @JvmName("fromJsonReceiver")
    protected fun <T> String.fromJson(clazz: Class<T>): T {
        return F.fromJson(this, clazz)
    }

    /**
     * 保存数据(key:value)到共享参数（SharedPreferences）中
     */
    protected fun putString(key: String, value: String) {
        F.putString(key, value)
    }

    /**
     * 从共享参数(SharedPreferences)中获取数据
     */
    protected fun getString(key: String, defValue: String): String {
        // The elvis turns a null lookup into defValue, so callers always get a non-null String.
        return F.getString(key, defValue) ?: defValue
    }

    /**
     * 保存数据(key:value)到共享参数（SharedPreferences）中
     */
    protected fun putBoolean(key: String, value: Boolean) {
        F.putBoolean(key, value)
    }

    /**
     * 从共享参数(SharedPreferences)中获取数据
     */
    protected fun getBoolean(key: String, defValue: Boolean): Boolean {
        return F.getBoolean(key, defValue)
    }

    /**
     * 根据页面级别的编号（页面业务类型）和加载数据是否需要显示加载框加载数据
     */
    protected fun loadData(api: API, loadHint: Boolean) {
        // When offline, no request is sent and no dialog is shown, but the subclass still gets a
        // null response, as for a failed request. Passing false means there is no dialog to
        // dismiss.
        if (!NetworkUtil.isNetworkConnected(this)) {
            disposeResult(api, null, false)
            return
        }
        // The dialog is shown only when loadHint is true. The same flag travels inside MParam, so
        // the response handler closes exactly the dialogs it opened.
        if (loadHint)
            showCmdLoadingDialog()
        loadData(initParams(api, loadHint))
    }

    /**
     * 展示数据加载中提示对话框
     */
    protected fun showLoadingDialog(hintTxt: String = "") {
        // Every show and dismiss helper returns early once the activity is finishing or destroyed,
        // so no dialog is touched on a window that is going away.
        if (!isActivityExist()) return
        if (mDataLoadingDialog == null) {
            mDataLoadingDialog = LoadingDialog(this)
        }
        // An empty hint keeps the text the reused dialog already has; for example, a call with ""
        // after one with "Uploading" still shows "Uploading".
        if (!TextUtils.isEmpty(hintTxt)) mDataLoadingDialog?.setHintTxt(hintTxt)
        if (mDataLoadingDialog != null && !mDataLoadingDialog!!.isShowing) mDataLoadingDialog?.show()
    }

    /**
     * Progress is applied only while the loading dialog is showing; at any other time the value is
     * dropped.
     */
    protected fun setLoadingProgress(progress: Int) {
        if (!isActivityExist()) return
        if (mDataLoadingDialog != null && mDataLoadingDialog!!.isShowing)
            mDataLoadingDialog!!.setProgress(progress)
    }

    /**
     * 隐藏数据加载中提示对话框
     */
    fun dismissLoadingDialog() {
        if (!isActivityExist()) return
        // Does nothing if the dialog was never created or is already hidden.
        if (mDataLoadingDialog != null && mDataLoadingDialog!!.isShowing)
            mDataLoadingDialog!!.dismiss()
    }

    /**
     * 展示请求数据中指令集提示对话框
     */
    protected fun showCmdLoadingDialog() {
        if (!isActivityExist()) return
        if (mCmdLoadingDialog == null) {
            mCmdLoadingDialog = CmdLoadingDialog(this)
        }
        if (mCmdLoadingDialog != null && !mCmdLoadingDialog!!.isShowing) mCmdLoadingDialog?.show()
    }

    /**
     * 隐藏请求数据中指令集提示对话框
     */
    protected fun dismissCmdLoadingDialog() {
        if (!isActivityExist()) return
        if (mCmdLoadingDialog != null && mCmdLoadingDialog!!.isShowing)
            mCmdLoadingDialog!!.dismiss()
    }

    /**
     * True only while the activity is neither finishing nor destroyed.
     */
    private fun isActivityExist(): Boolean {
        return !this.isDestroyed && !this.isFinishing
    }

    /**
     * 显示提示对话框
     */
    protected fun showNewAlertsDialog(
        msg: String, btnLeft: String,
        btnRight: String, l: OnNewClickListener
    ) {
        if (!isActivityExist()) return
        if (mNewAlertsDialog == null) {
            mNewAlertsDialog = NewAlertsDialog(this)
        }
        mNewAlertsDialog?.setMessage(msg)
        mNewAlertsDialog?.setLeftButton(btnLeft)
        mNewAlertsDialog?.setRightButton(btnRight)
        mNewAlertsDialog?.setOnNewClickListener(l)
        // Before each show, the window width is set from F.mDisplayWidth and the dialog is
        // centred.
        val lp = mNewAlertsDialog?.window?.attributes
        lp?.width = F.mDisplayWidth
        mNewAlertsDialog?.window?.attributes = lp
        mNewAlertsDialog?.window?.setGravity(Gravity.CENTER)
        // If the dialog is already showing, the new message, buttons and listener are applied in
        // place without a second show.
        if (mNewAlertsDialog != null && !mNewAlertsDialog!!.isShowing)
            mNewAlertsDialog!!.show()
    }

    /**
     * 显示提示对话框
     */
    protected fun showNewHintDialog(
        txt: String,
        listener: OnHintListener? = null
    ) {
        if (!isActivityExist()) return
        if (mNewHintDialog == null) {
            mNewHintDialog = NewHintDialog(this)
        }
        mNewHintDialog?.setTitleTxt(txt)
        // Because the dialog is reused, a null listener here replaces any listener set by an
        // earlier call.
        mNewHintDialog?.setOnHintListener(listener)
        val lp = mNewHintDialog?.window?.attributes
        lp?.width = F.mDisplayWidth
        mNewHintDialog?.window?.attributes = lp
        mNewHintDialog?.window?.setGravity(Gravity.CENTER)
        if (mNewHintDialog != null && !mNewHintDialog!!.isShowing)
            mNewHintDialog!!.show()
    }

    /**
     * Builds the request from the api and the dialog flag, then calls the open initParams so the
     * subclass can add its parameters before dispatch.
     */
    private fun initParams(api: API, loadHint: Boolean): MParam {
        val params = MParam(api, loadHint)
        initParams(params)
        return params
    }

    private fun loadData(params: MParam) {
        // GET and POST send params.params as key-value parameters, while POST_JSON serializes the
        // whole map into a JSON body.
        when (params.api.httpMethod) {
            HttpMethod.GET ->
                okHttpGet(params)

            HttpMethod.POST ->
                okHttpPost(params)

            HttpMethod.POST_JSON ->
                okHttpPostJson(params)
        }
    }

    /**
     * 根据API参数（路由规则、请求方法等）、请求参数发起GET方式Http请求
     */
    private fun okHttpGet(params: MParam) {
        L.d("Get-Request:" + params.requestUrl + ",params:" + params.params)
        // F.headers is added to every request. Both callbacks end in disposeResult, so the dialog
        // opened by loadData is closed on success and on error.
        OkHttpUtils.get().url(params.requestUrl).params(params.params)
            .headers(F.headers).build()
            .execute(object : StringCallback() {
                override fun onError(call: Call?, e: Exception?, id: Int) {
                    if (e != null && e.message != null) L.d(TAG, e.message!!)
                    // A failed call is reported as a null response, the same as having no network.
                    disposeResult(params.api, null, params.loadHint)
                }

                override fun onResponse(response: String?, id: Int) {
                    L.d(response!!)
                    disposeResult(params.api, response, params.loadHint)
                }
            })
    }

    /**
     * 根据API参数（路由规则、请求方法等）、请求参数发起POST方式Http请求
     */
    private fun okHttpPost(params: MParam) {
        L.d("Post-Request:" + params.requestUrl + ",params:" + params.params)
        OkHttpUtils.post().url(params.requestUrl).params(params.params)
            .headers(F.headers).build()
            .execute(object : StringCallback() {

                override fun onError(call: Call?, e: Exception?, id: Int) {
                    if (e != null && e.message != null) L.d(TAG, e.message!!)
                    disposeResult(params.api, null, params.loadHint)
                }

                override fun onResponse(response: String?, id: Int) {
                    L.d(response!!)
                    disposeResult(params.api, response, params.loadHint)
                }
            })
    }

    /**
     * 根据API参数（路由规则、请求方法等）、请求参数发起POST-JSON方式Http请求
     */
    private fun okHttpPostJson(params: MParam) {
        L.d(TAG, "Post-JSON-Request:" + params.requestUrl + ",params:" + F.toJson(params.params))
        // The body is params.params as JSON with a UTF-8 JSON media type, instead of form fields.
        OkHttpUtils.postString().url(params.requestUrl)
            .content(F.toJson(params.params))
            .mediaType(MediaType.parse("application/json; charset=utf-8"))
            .headers(F.headers).build()
            .execute(object : StringCallback() {
                override fun onError(call: Call, e: Exception?, id: Int) {
                    if (e != null && e.message != null) L.d(TAG, e.message!!)
                    disposeResult(params.api, null, params.loadHint)
                }

                override fun onResponse(response: String, id: Int) {
                    L.d(TAG, response)
                    disposeResult(params.api, response, params.loadHint)
                }
            })
    }

    /**
     * Called once before each request with the new MParam; by default it adds nothing.
     */
    open fun initParams(param: MParam) {

    }

    /**
     * 初步处理返回结果并，子类设置结果参数（展示给用户的数据）
     */
    private fun disposeResult(api: API, response: String?, loadHint: Boolean) {
        // The dialog is dismissed first, so it closes on every path: null body, invalid login,
        // parse error or success.
        if (loadHint)
            dismissCmdLoadingDialog()
        if (response == null) {
            disposeResult(api, null)
            return
        }

        L.json(response)

        try {
            // The body is parsed into Result only to check the login state; the subclass gets the
            // raw string and parses it itself.
            val result = fromJson(response, Result::class.java)
            // On an invalid login the subclass hook is not called, and the user sees the re-login
            // dialog instead.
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
     * Subclass hook for each request. A null response means no network, a failed call or a body
     * that could not be handled; otherwise it is the raw body, which has passed the login check.
     */
    open fun disposeResult(api: API, response: String?) {

    }

    /**
     * 显示重新登录提示对话框
     */
    private fun showReLoginDialog() {
        // reLogin runs when the hint dialog fires its listener.
        showNewHintDialog("登录失效，请重新登录", object : OnHintListener {
            override fun onHint() {
                reLogin()
            }
        })
    }

    /**
     * 跳转至登录页面对登录状态重新（初始化）设置
     */
    private fun reLogin() {
        // The NEW_TASK and CLEAR_TASK flags remove every activity in the current task, so
        // LoginActivity becomes the root of a fresh task and Back cannot return here.
        F.logout(this)
        //清空缓存（栈）中的页面，跳转至登录页面
        switchActivity(LoginActivity::class.java, null, Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    }
}
