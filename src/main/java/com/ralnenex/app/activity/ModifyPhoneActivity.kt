/*
 * Changes the signed-in user's phone number in two requests. First a captcha is sent to the
 * entered number. Then the number, the captcha and an id returned by the captcha request are
 * submitted together with the user's token. Both actions validate the number the same way and
 * store it in mPhone, which initParams reads when building each request. A successful captcha
 * response keeps bzid in mBzild and starts a 60-second TimeCount that holds the send button
 * disabled. A successful change updates the cached user, saves the number as the last login
 * account and closes the screen.
 */
package com.ralnenex.app.activity

import android.os.CountDownTimer
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.ralnenex.app.F
import com.ralnenex.app.R
import com.ralnenex.app.constants.API
import com.ralnenex.app.model.MParam
import com.ralnenex.app.result.Result
import com.ralnenex.app.result.ResultGetCaptcha
import com.ralnenex.common.dialog.OnHintListener
import com.ralnenex.common.util.RegexUtil
import com.ralnenex.common.view.MyToast
import com.ralnenex.common.view.numberseparateedittext.ExpandParameter
import com.ralnenex.common.view.numberseparateedittext.NumberSeparateEditText

class ModifyPhoneActivity : DataLoadActivity(), View.OnClickListener {

    /**
     * Inner class so the ticks can reach mBtnGetCaptcha. Integer division floors the seconds
     * shown: 59,400 ms left displays 59. onFinish re-enables the button and restores its label.
     */
    inner class TimeCount(millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {

        override fun onTick(millisUntilFinished: Long) {
            mBtnGetCaptcha.isEnabled = false
            val s = (millisUntilFinished / 1000).toString() + "秒后重试"
            mBtnGetCaptcha.text = s
        }

        override fun onFinish() {
            mBtnGetCaptcha.isEnabled = true
            mBtnGetCaptcha.text = "获取验证码"
        }
    }

    private lateinit var mEtPhone: NumberSeparateEditText
    private lateinit var mEtCaptcha: EditText
    private lateinit var mBtnGetCaptcha: TextView

    /**
     * mPhone and mCaptcha are copied from the inputs just before each request, so initParams sends
     * exactly what was validated.
     */
    private var mPhone = ""
    private var mCaptcha = ""
    /**
     * Filled from bzid when GET_CAPTCHA succeeds and sent as bzild with CHANGE_PHONE; a newer
     * captcha send replaces it.
     */
    private var mBzild = ""


    override fun init() {
        initView()
        setListener()
    }

    private fun initView() {
        mEtPhone = findViewById(R.id.modify_phone_et_phone)
        // setExpand gets 11 and a predicate that is true only at text lengths 3 and 7; the rest of
        // the class reads the field through getNumber, whose length is compared with 11.
        mEtPhone.setExpand(11, ExpandParameter { textLength -> textLength == 3 || textLength == 7 })

        // Prefilled with the stored last_login_account, which a successful change overwrites with
        // the new number.
        mEtPhone.setText(getString("last_login_account", ""))
        mEtCaptcha = findViewById(R.id.modify_phone_et_captcha)


        mBtnGetCaptcha = findViewById(R.id.modify_phone_btn_get_captcha)
    }

    /**
     * 设置监听器
     */
    private fun setListener() {
        val ids = intArrayOf(R.id.modify_phone_et_phone, R.id.modify_phone_et_captcha)
        for (id in ids) {
            // Touching either field makes it focusable again; returning false leaves the touch
            // unconsumed so normal handling continues.
            findViewById<View>(id).setOnTouchListener { view, _ ->
                view.isFocusable = true
                view.isFocusableInTouchMode = true
                false
            }
        }

        mEtPhone.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The send button is enabled only while getNumber yields exactly 11 characters;
                // during a countdown the next tick disables it again within a second.
                mBtnGetCaptcha.isEnabled = mEtPhone.getNumber().length == 11
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(s: Editable?) {

            }
        })


        val ids1 = intArrayOf(
                R.id.btn_back,
                R.id.modify_phone_btn_get_captcha,
                R.id.modify_phone_ll_save)
        for (id in ids1)
            findViewById<View>(id).setOnClickListener(this)
    }


    override fun onClick(v: View?) {

        when (v?.id) {
            R.id.btn_back -> finish()
            R.id.modify_phone_btn_get_captcha -> checkBeforeGetCaptcha()
            R.id.modify_phone_ll_save -> checkBeforeSave()
        }
    }


    /**
     * 点击获取验证码前先校验手机号
     */
    private fun checkBeforeGetCaptcha() {
        // Checks run in order, first empty and then format through RegexUtil.checkMobile; the
        // first failure shows a toast and no request is sent.
        mPhone = mEtPhone.getNumber()
        if (TextUtils.isEmpty(mPhone)) {
            showToast("请输入手机号")
            return
        }
        if (!RegexUtil.checkMobile(mPhone)) {
            showToast("请输入正确的手机号")
            return
        }
        loadData(API.GET_CAPTCHA, true)
    }
    
    /**
     * 保存前检查
     */
    private fun checkBeforeSave() {
        mPhone = mEtPhone.getNumber()
        // The captcha is only checked for being empty here.
        mCaptcha = mEtCaptcha.text.toString()
        if (TextUtils.isEmpty(mPhone)) {
            showToast("请输入手机号")
            return
        }
        if (!RegexUtil.checkMobile(mPhone)) {
            showToast("请输入正确的手机号")
            return
        }
        if (TextUtils.isEmpty(mCaptcha)) {
            showToast("请输入验证码")
            return
        }
        loadData(API.CHANGE_PHONE, true)
    }


    override fun initParams(param: MParam) {
        when (param.api) {
            // Requesting a captcha sends just the number; the change request adds the captcha, the
            // id from the captcha response and the user's token.
            API.GET_CAPTCHA -> param.addParam("phone_number", mPhone)
            API.CHANGE_PHONE -> {
                param.addParam("phone_number", mPhone)
                param.addParam("code", mCaptcha)
                param.addParam("bzild", mBzild)
                param.addParam("token", F.mUser.token)
            }
            else -> {}
        }
    }

    override fun disposeResult(api: API, response: String?) {
        // A null response shows the generic request-error toast for either request.
        if (null == response) {
            MyToast.showImgAndTextToast(this, R.mipmap.img_tip_error, R.string.request_error)
            return
        }
        when (api) {
            API.GET_CAPTCHA -> {
                val result = fromJson(response, ResultGetCaptcha::class.java)
                if (!result.isSuccess) {
                    showToast(result.msg)
                    return
                }
                // The id is kept and the countdown started only after a successful send, so a
                // failed send leaves the button usable.
                mBzild = result.bzid
                showToast("验证码已发送")
                startCountDownForNextSend()
            }
            API.CHANGE_PHONE -> {
                val result = fromJson(response, Result::class.java)
                if (!result.isSuccess) {
                    showToast(result.msg)
                    return
                }
                // The cache is updated and persisted only after success; putString makes the new
                // number the prefill of the phone field on the next visit.
                F.mUser.phoneNumber = mPhone
                F.updateUserInfo()
                putString("last_login_account", mPhone)
                showNewHintDialog("手机号修改成功", OnHintListener { finish() })
            }
            else -> {}
        }
    }

    /**
     * 开始倒计时以免重复发送验证码
     */
    private fun startCountDownForNextSend() {
        // 60 seconds at 1 s ticks, so the button shows 59, 58 ... then resets. A new timer is
        // created for each successful send, and cancelled when the screen is destroyed.
        mTimer = TimeCount(1000L * 60, 1000L)
        mTimer?.start()
    }

    private var mTimer: TimeCount? = null

    override fun onDestroy() {
        // Cancelling before super.onDestroy stops further ticks from touching the button of a
        // finished screen.
        mTimer?.cancel()
        super.onDestroy()
    }

    override fun getLayoutResID(): Int {
        return R.layout.activity_modify_phone
    }
}
