/*
 * Runs sign-in by phone number and captcha. The user types an 11-digit number, asks for a code,
 * then submits the number, the code and the id returned by the code request. Every request goes
 * through the parent's loadData, which calls back initParams for the parameters and disposeResult
 * with the raw response. A successful login triggers a user-info request, and only that reply
 * opens MainActivity. After a code is sent, a TimeCount countdown keeps the send button disabled
 * for sixty seconds.
 */
package com.ralnenex.app.activity

import android.graphics.Paint
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.ralnenex.app.F
import com.ralnenex.app.R
import com.ralnenex.app.constants.API
import com.ralnenex.app.model.MParam
import com.ralnenex.app.model.User
import com.ralnenex.app.result.ResultGetCaptcha
import com.ralnenex.app.result.ResultGetUserInfo
import com.ralnenex.app.result.ResultLogin
import com.ralnenex.common.util.RegexUtil
import com.ralnenex.common.view.MyToast
import com.ralnenex.common.view.numberseparateedittext.ExpandParameter
import com.ralnenex.common.view.numberseparateedittext.NumberSeparateEditText

class LoginActivity : DataLoadActivity(), View.OnClickListener {

    private lateinit var mBtnGetCaptcha: TextView
    private lateinit var mEtPhone: NumberSeparateEditText
    private lateinit var mEtCaptcha: EditText
    private lateinit var mCbAgreement: CheckBox
    private lateinit var mTvAgreement: TextView
    /**
     * mPhone and mCaptcha are copied from the inputs by the check methods before loadData runs, so
     * initParams sends those copies rather than reading the views again.
     */
    private var mPhone: String = ""
    private var mCaptcha: String = ""
    /**
     * Holds the bzid from the last successful GET_CAPTCHA reply, and it is sent back with the
     * login request.
     */
    private var mBzild: String = ""


    override fun init() {
        initView()
        setListener()
    }

    override fun getLayoutResID(): Int {
        return R.layout.activity_login
    }

    private fun initView() {
        mEtPhone = findViewById<NumberSeparateEditText>(R.id.login_et_phone)
        // Configures the field with a length of 11 and a matcher that returns true only at
        // positions 3 and 7.
        mEtPhone.setExpand(11, object : ExpandParameter {
            override fun matching(position: Int): Boolean {
                return position == 3 || position == 7
            }
        })
        // Prefills the number saved under "last_login_account", which is written only after a
        // successful login.
        val account = getString("last_login_account", "")
        mEtPhone.setText(account)

        mEtCaptcha = findViewById<EditText>(R.id.login_et_captcha)
        mBtnGetCaptcha = findViewById<TextView>(R.id.login_btn_get_captcha)

        mCbAgreement = findViewById<CheckBox>(R.id.login_cb_agreement)
        mTvAgreement = findViewById<TextView>(R.id.login_tv_agreement)

        // Assigning flags replaces every other paint flag, which is why anti-aliasing is switched
        // back on afterwards.
        val paint = mTvAgreement.paint
        paint.flags = Paint.UNDERLINE_TEXT_FLAG
        paint.isAntiAlias = true
    }

    private fun setListener() {
        val resId = intArrayOf(R.id.login_et_phone, R.id.login_et_captcha)
        for (i in resId.indices) {
            // Returning false lets the field's normal touch handling, such as cursor placement and
            // keyboard, still run after focusability is enabled.
            findViewById<View>(resId[i]).setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(view: View, event: MotionEvent): Boolean {
                    view.isFocusable = true
                    view.isFocusableInTouchMode = true
                    return false
                }
            })
        }
        mEtPhone.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
            }

            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
                // Enables the send button only when exactly 11 characters are entered, e.g.
                // "1381234567" keeps it disabled.
                mBtnGetCaptcha.isEnabled = mEtPhone.number.length == 11
            }

            override fun afterTextChanged(editable: Editable?) {
            }
        })

        val viewId = intArrayOf(R.id.login_btn_get_captcha, R.id.login_tv_agreement, R.id.login_btn_login)
        for (id in viewId) {
            findViewById<View>(id).setOnClickListener(this)
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.login_btn_get_captcha -> checkBeforeGetCaptcha()
            R.id.login_tv_agreement -> switchActivity(AgreementActivity::class.java, null)
            R.id.login_btn_login -> checkBeforeLogin()

            else -> {
            }
        }
    }


    /**
     * The checks run in order, empty number first and then RegexUtil.checkMobile. The first
     * failure shows a toast and sends no request.
     */
    private fun checkBeforeGetCaptcha() {
        mPhone = mEtPhone.number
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
     * Applies the same phone checks, then requires a non-empty code and a ticked agreement box.
     * REGISTER_BY_PHONE is sent only when all four pass.
     */
    private fun checkBeforeLogin() {
        mPhone = mEtPhone.number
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

        // 注册协议确认项
        if (!mCbAgreement.isChecked) {
            showToast("请阅读并同意用户注册协议")
            return
        }

        loadData(API.REGISTER_BY_PHONE, true)
    }

    /**
     * Called by the parent for each loadData. GET_USER_INFO sends F.mUser.token, which F.login
     * receives in disposeResult just before that request is made.
     */
    override fun initParams(param: MParam) {
        when (param.api) {

            API.GET_CAPTCHA -> param.addParam("phone_number", mPhone)
            API.REGISTER_BY_PHONE -> {
                param.addParam("phone_number", mPhone)
                param.addParam("code", mCaptcha)
                param.addParam("bzild", mBzild)
            }
            API.GET_USER_INFO -> param.addParam("token", F.mUser.token)
            else -> {
            }
        }
    }

    /**
     * A null response is treated as a failed request: it shows an error toast and handles no API.
     * Otherwise the replies chain: a captcha reply stores bzid and starts the countdown, and a
     * login reply stores the token and requests user info. A user-info reply opens MainActivity.
     * Captcha errors show a toast, while the other errors show a dialog.
     */
    override fun disposeResult(api: API, response: String?) {

        if (response == null) {
            MyToast.showImgAndTextToast(this, R.mipmap.img_tip_error, R.string.request_error)
            return
        }

        when (api) {
            API.GET_CAPTCHA -> {
                val data = fromJson(response, ResultGetCaptcha::class.java)
                if (!data.isSuccess) {
                    showToast(data.msg)
                    return
                }

                mBzild = data.bzid

                showToast("验证码已发送")
                startCountDownForNextSend()
            }

            API.REGISTER_BY_PHONE -> {
                val data = fromJson(response, ResultLogin::class.java)
                if (!data.isSuccess) {
                    showNewHintDialog(data.msg)
                    return
                }

                val user = User()
                user.token = data.token
                F.login(this, user)

                // The account is saved only after the server accepts the login, so only a number
                // that worked is prefilled next time.
                putString("last_login_account", mPhone)

                loadData(API.GET_USER_INFO, true)
            }

            API.GET_USER_INFO -> {
                val data = fromJson(response, ResultGetUserInfo::class.java)
                if (!data.isSuccess) {
                    showNewHintDialog(data.msg)
                    return
                }

                // When info is missing, the method returns without a message and the screen stays
                // open, although F.login has already run.
                val info = data.info ?: return

                F.mUser.setUserInfo(info)
                F.updateUserInfo()

                switchActivityAndFinish(MainActivity::class.java, null)
            }
            else -> {
            }
        }
    }


    /**
     * Starts a new countdown of 60000 ms that ticks every 1000 ms on each successful code request.
     */
    private fun startCountDownForNextSend() {
        mTimer = TimeCount(60000, 1000)
        mTimer?.start()
    }

    /** The running countdown, cancelled when the screen is destroyed. */
    private var mTimer: TimeCount? = null

    /**
     * Cancelling stops further ticks from changing the button after the screen is destroyed.
     */
    override fun onDestroy() {
        mTimer?.cancel()
        super.onDestroy()
    }

    /**
     * 定时器，用户发送验证码成功后，60秒内不能再次点击发送按钮
     * 此定时器避免用户短时间内重复点击发送按钮，导致多次触发发送验证码请求
     */
    inner class TimeCount(millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {

        /**
         * Integer division drops the fraction, e.g. 59400 ms left shows "59秒后重试".
         */
        override fun onTick(millisUntilFinished: Long) {
            mBtnGetCaptcha.isEnabled = false
            val sec = "${millisUntilFinished / 1000}秒后重试"
            mBtnGetCaptcha.text = sec
        }

        override fun onFinish() {
            mBtnGetCaptcha.isEnabled = true
            mBtnGetCaptcha.text = "获取验证码"
        }
    }

    /**
     * Checked on every resume, so an already signed-in user goes straight to MainActivity.
     */
    override fun onResume() {
        super.onResume()
        if (F.isLogin()) {
            switchActivityAndFinish(MainActivity::class.java, null)
        }
    }

}
