/*
 * Shows one device's EV data in four switchable panels (near, bias, walk, sleep) plus a header
 * with avatar, name, last update time and battery. Intent extras supply the device, the panel to
 * open first and, optionally, ready-made alarm info; init reads them, binds the views and then
 * checks a radio button. Checking a tab hides every panel, shows the chosen one and calls loadData
 * with that panel's API. initParams and disposeResult switch on the same API values: the first
 * adds the token and a device id, the second parses the JSON reply and hands its data to the
 * matching set*DataInfo method.
 */
package com.ralnenex.app.activity.ev

import android.graphics.Typeface
import android.view.View
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TextView
import com.ralnenex.app.F
import com.ralnenex.app.R
import com.ralnenex.app.activity.DataLoadActivity
import com.ralnenex.app.constants.API
import com.ralnenex.app.model.AlarmMainInfo
import com.ralnenex.app.model.BiasDetailInfo
import com.ralnenex.app.model.Device
import com.ralnenex.app.model.MParam
import com.ralnenex.app.model.NearDetailInfo
import com.ralnenex.app.model.SleepDetailInfo
import com.ralnenex.app.model.WalkDetailInfo
import com.ralnenex.app.result.ResultAlarmMainInfo
import com.ralnenex.app.result.ResultBiasDetailInfo
import com.ralnenex.app.result.ResultNearDetailInfo
import com.ralnenex.app.result.ResultSleepDetailInfo
import com.ralnenex.app.result.ResultWalkDetailInfo
import com.ralnenex.app.util.NumAnim
import com.ralnenex.common.util.Arith
import com.ralnenex.common.view.MyToast

/**
 * The activity is its own click and checked-change listener, and both callbacks dispatch on the
 * view id.
 */
class DeviceEVDataActivity : DataLoadActivity(), View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    /**
     * Header views, which show device identity and the alarm summary.
     */
    private lateinit var mImgAvatar: ImageView
    private lateinit var mTvType: TextView
    private lateinit var mTvName: TextView
    private lateinit var mRgType: RadioGroup
    private lateinit var mTvLastUpdate: TextView
    private lateinit var mTvBattery: TextView

    /**
     * Near panel views; mLlNear is the container toggled by the tab, and the rest are filled by
     * setNearDataInfo.
     */
    private lateinit var mLlNear: View
    private lateinit var mImgNearHint: ImageView
    private lateinit var mTvNearTodayScore: TextView
    private lateinit var mTvNearAverageScore: TextView
    private lateinit var mTvNearTodayWear: TextView
    private lateinit var mTvNearCorrect: TextView
    private lateinit var mImgNearTooNear: ImageView
    private lateinit var mTvNearTooNear: TextView
    private lateinit var mImgNearNotCorrect: ImageView
    private lateinit var mTvNearNotCorrect: TextView
    private lateinit var mTvNearGoodUseHour: TextView
    private lateinit var mTvNearGoodUseMinute: TextView
    private lateinit var mLlNearBadUse: View
    private lateinit var mTvNearBadUseHour: TextView
    private lateinit var mTvNearBadUseMinute: TextView

    /**
     * Bias panel views, matching the near panel one for one and filled by setBiasDataInfo.
     */
    private lateinit var mLlBias: View
    private lateinit var mImgBiasHint: ImageView
    private lateinit var mTvBiasTodayScore: TextView
    private lateinit var mTvBiasAverageScore: TextView
    private lateinit var mTvBiasTodayWear: TextView
    private lateinit var mTvBiasCorrect: TextView
    private lateinit var mImgBiasAlarm: ImageView
    private lateinit var mTvBiasAlarm: TextView
    private lateinit var mImgBiasNotCorrect: ImageView
    private lateinit var mTvBiasNotCorrect: TextView
    private lateinit var mTvBiasGoodUseHour: TextView
    private lateinit var mTvBiasGoodUseMinute: TextView
    private lateinit var mLlBiasBadUse: View
    private lateinit var mTvBiasBadUseHour: TextView
    private lateinit var mTvBiasBadUseMinute: TextView

    /**
     * Walk panel views; mImgWalk is shown and hidden together with mLlWalk.
     */
    private lateinit var mTvWalkTodayScore: TextView
    private lateinit var mTvWalkStepCnt: TextView
    private lateinit var mLlWalk: View
    private lateinit var mImgWalk: ImageView

    /**
     * Sleep panel views, filled by setSleepDataInfo.
     */
    private lateinit var mImgSleepTime: ImageView
    private lateinit var mTvSleepTodayScore: TextView
    private lateinit var mTvSleepHour: TextView
    private lateinit var mTvSleepTime: TextView
    private lateinit var mImgWakeTime: ImageView
    private lateinit var mTvWakeTime: TextView
    private lateinit var mTvSleepSufficient: TextView
    private lateinit var mTvSleepInsufficient: TextView
    private lateinit var mTvSleepSerious: TextView
    private lateinit var mTvSleepMinute: TextView
    private lateinit var mTvStandardSleep: TextView
    private lateinit var mLlSleep: View

    /**
     * Tab to open first: 1 near, 2 bias, 3 walk, 4 sleep; it stays 1 when the extra or the whole
     * extras bundle is missing.
     */
    private var mDeviceDataType: Int = 1
    /**
     * Device from the extras; when null, the header is left as laid out and both id parameters are
     * sent as empty strings.
     */
    private var mDevice: Device? = null
    /**
     * Alarm summary passed in by the caller; when present it spares the GET_ALARM_MAIN_INFO
     * request.
     */
    private var mAlarmMainInfo: AlarmMainInfo? = null

    /**
     * Font loaded once in initView and shared by every numeric TextView.
     */
    private lateinit var mFont: Typeface

    override fun getLayoutResID(): Int {
        return R.layout.activity_device_ev_data
    }

    /**
     * Order matters: extras must be read before initView uses mDevice and mAlarmMainInfo, and the
     * listener must be attached before check() so the first selection can reach onCheckedChanged.
     * A value outside 1 to 4 checks nothing, so no panel is shown here and no detail request is
     * made. RadioGroup.check does not notify if that id is already checked.
     */
    override fun init() {
        loadExtraData()
        initView()
        setListener()
        when (mDeviceDataType) {
            1 -> mRgType.check(R.id.device_ev_data_rb_near)
            2 -> mRgType.check(R.id.device_ev_data_rb_bias)
            3 -> mRgType.check(R.id.device_ev_data_rb_walk)
            4 -> mRgType.check(R.id.device_ev_data_rb_sleep)
        }
    }

    /**
     * Copies the three extras into fields; absent keys leave mDevice and mAlarmMainInfo null.
     */
    private fun loadExtraData() {
        intent.extras?.let {
            mDevice = it.getParcelable<Device>("device")
            mDeviceDataType = it.getInt("device_data_type", 1)
            mAlarmMainInfo = it.getParcelable<AlarmMainInfo>("alarm_main_info")
        }
    }

    /**
     * Binds the header, loads the font, binds all four panels, then fills the header from the
     * device and from either the passed alarm info or a fresh request.
     */
    private fun initView() {
        mImgAvatar = findViewById<ImageView>(R.id.device_ev_data_img_avatar)
        mTvType = findViewById<TextView>(R.id.device_ev_data_tv_type)
        mTvName = findViewById<TextView>(R.id.device_ev_data_tv_name)
        mRgType = findViewById<RadioGroup>(R.id.device_ev_data_rg_type)
        mTvLastUpdate = findViewById<TextView>(R.id.device_ev_data_tv_last_update)
        mTvBattery = findViewById<TextView>(R.id.device_ev_data_tv_battery)

        // Must run before the init*View calls below, since setDigitalFont reads the lateinit mFont
        // and would throw if it were unset.
        mFont = Typeface.createFromAsset(assets, "digital-7.ttf")

        initNearView()
        initBiasView()
        initWalkView()
        initSleepView()

        mDevice?.let {
            // sex 0 picks the boy avatar; any other value, including unknown codes, picks the girl
            // avatar.
            mImgAvatar.setImageResource(if (it.sex == 0) R.mipmap.img_child_avatar_boy else R.mipmap.img_child_avatar_girl)
            mTvType.text = "EV"
            mTvName.text = it.glassName
        }
        // Without alarm info, battery and last update are filled later by disposeResult; otherwise
        // they are shown at once, for example electric 85 shows "85%".
        if (mAlarmMainInfo == null) {
            loadData(API.GET_ALARM_MAIN_INFO, true)
        } else {
            mAlarmMainInfo?.let {
                mTvLastUpdate.text = it.timeStr
                mTvBattery.text = "${it.electric}%"
            }
        }
    }

    /**
     * Binds the near panel; each numeric TextView gets the digital font, while image views and the
     * bad-use container do not.
     */
    private fun initNearView() {
        mLlNear = findViewById<View>(R.id.device_ev_data_ll_near)
        mImgNearHint = findViewById<ImageView>(R.id.device_ev_data_img_near_hint)
        mTvNearTodayScore = findViewById<TextView>(R.id.data_ev_near_tv_today_score)
        setDigitalFont(mTvNearTodayScore)
        mTvNearAverageScore = findViewById<TextView>(R.id.data_ev_near_tv_average_score)
        setDigitalFont(mTvNearAverageScore)
        mTvNearTodayWear = findViewById<TextView>(R.id.data_ev_near_tv_today_wear)
        setDigitalFont(mTvNearTodayWear)
        mTvNearCorrect = findViewById<TextView>(R.id.data_ev_near_tv_correct)
        setDigitalFont(mTvNearCorrect)
        mImgNearTooNear = findViewById<ImageView>(R.id.data_ev_near_img_too_near)
        mTvNearTooNear = findViewById<TextView>(R.id.data_ev_near_tv_too_near)
        setDigitalFont(mTvNearTooNear)
        mImgNearNotCorrect = findViewById<ImageView>(R.id.data_ev_near_img_not_correct)
        mTvNearNotCorrect = findViewById<TextView>(R.id.data_ev_near_tv_not_correct)
        setDigitalFont(mTvNearNotCorrect)
        mTvNearGoodUseHour = findViewById<TextView>(R.id.data_ev_near_tv_good_use_hour)
        setDigitalFont(mTvNearGoodUseHour)
        mTvNearGoodUseMinute = findViewById<TextView>(R.id.data_ev_near_tv_good_use_minute)
        setDigitalFont(mTvNearGoodUseMinute)
        mLlNearBadUse = findViewById<View>(R.id.data_ev_near_ll_use_bad_time)
        mTvNearBadUseHour = findViewById<TextView>(R.id.data_ev_near_tv_bad_use_hour)
        setDigitalFont(mTvNearBadUseHour)
        mTvNearBadUseMinute = findViewById<TextView>(R.id.data_ev_near_tv_bad_use_minute)
        setDigitalFont(mTvNearBadUseMinute)
    }

    /**
     * Binds the bias panel with the same structure and font rules as the near panel.
     */
    private fun initBiasView() {
        mLlBias = findViewById<View>(R.id.device_ev_data_ll_bias)
        mImgBiasHint = findViewById<ImageView>(R.id.device_ev_data_img_bias_hint)
        mTvBiasTodayScore = findViewById<TextView>(R.id.data_ev_bias_tv_today_score)
        setDigitalFont(mTvBiasTodayScore)
        mTvBiasAverageScore = findViewById<TextView>(R.id.data_ev_bias_tv_average_score)
        setDigitalFont(mTvBiasAverageScore)
        mTvBiasTodayWear = findViewById<TextView>(R.id.data_ev_bias_tv_today_wear)
        setDigitalFont(mTvBiasTodayWear)
        mTvBiasCorrect = findViewById<TextView>(R.id.data_ev_bias_tv_correct)
        setDigitalFont(mTvBiasCorrect)
        mImgBiasAlarm = findViewById<ImageView>(R.id.data_ev_bias_img_alarm)
        mTvBiasAlarm = findViewById<TextView>(R.id.data_ev_bias_tv_alarm)
        setDigitalFont(mTvBiasAlarm)
        mImgBiasNotCorrect = findViewById<ImageView>(R.id.data_ev_bias_img_not_correct)
        mTvBiasNotCorrect = findViewById<TextView>(R.id.data_ev_bias_tv_not_correct)
        setDigitalFont(mTvBiasNotCorrect)
        mTvBiasGoodUseHour = findViewById<TextView>(R.id.data_ev_bias_tv_good_use_hour)
        setDigitalFont(mTvBiasGoodUseHour)
        mTvBiasGoodUseMinute = findViewById<TextView>(R.id.data_ev_bias_tv_good_use_minute)
        setDigitalFont(mTvBiasGoodUseMinute)
        mLlBiasBadUse = findViewById<View>(R.id.data_ev_bias_ll_use_bad_time)
        mTvBiasBadUseHour = findViewById<TextView>(R.id.data_ev_bias_tv_bad_use_hour)
        setDigitalFont(mTvBiasBadUseHour)
        mTvBiasBadUseMinute = findViewById<TextView>(R.id.data_ev_bias_tv_bad_use_minute)
        setDigitalFont(mTvBiasBadUseMinute)
    }

    /**
     * Binds the walk panel; both numeric fields use the digital font.
     */
    private fun initWalkView() {
        mLlWalk = findViewById<View>(R.id.device_ev_data_ll_walk)
        mTvWalkTodayScore = findViewById<TextView>(R.id.data_ev_walk_tv_today_score)
        setDigitalFont(mTvWalkTodayScore)
        mTvWalkStepCnt = findViewById<TextView>(R.id.data_ev_walk_tv_step_cnt)
        setDigitalFont(mTvWalkStepCnt)
        mImgWalk = findViewById<ImageView>(R.id.device_ev_data_img_walk)
    }

    /**
     * Binds the sleep panel; the standard-sleep text and the three state labels keep their layout
     * font.
     */
    private fun initSleepView() {
        mLlSleep = findViewById<View>(R.id.device_ev_data_ll_sleep)
        mTvSleepTodayScore = findViewById<TextView>(R.id.data_ev_sleep_tv_today_score)
        setDigitalFont(mTvSleepTodayScore)
        mTvSleepHour = findViewById<TextView>(R.id.data_ev_sleep_tv_hour)
        setDigitalFont(mTvSleepHour)
        mTvSleepMinute = findViewById<TextView>(R.id.data_ev_sleep_tv_minute)
        setDigitalFont(mTvSleepMinute)
        mTvStandardSleep = findViewById<TextView>(R.id.device_ev_data_tv_standard_sleep)
        mImgSleepTime = findViewById<ImageView>(R.id.data_ev_sleep_img_sleep_time)
        mTvSleepTime = findViewById<TextView>(R.id.data_ev_sleep_tv_sleep_time)
        setDigitalFont(mTvSleepTime)
        mImgWakeTime = findViewById<ImageView>(R.id.data_ev_sleep_img_wake_time)
        mTvWakeTime = findViewById<TextView>(R.id.data_ev_sleep_tv_wake_time)
        setDigitalFont(mTvWakeTime)
        mTvSleepSufficient = findViewById<TextView>(R.id.data_ev_sleep_tv_sleep_sufficient)
        mTvSleepInsufficient = findViewById<TextView>(R.id.data_ev_sleep_tv_sleep_insufficient)
        mTvSleepSerious = findViewById<TextView>(R.id.data_ev_sleep_tv_sleep_serious)
    }

    private fun setDigitalFont(textView: TextView) {
        textView.typeface = mFont
    }

    /**
     * Registers one click handler for the back button and the four history buttons, then the tab
     * listener.
     */
    private fun setListener() {
        val ids = intArrayOf(R.id.btn_back, R.id.data_ev_near_btn_history_data, R.id.data_ev_bias_btn_history_data, R.id.data_ev_walk_btn_history_data, R.id.data_ev_sleep_btn_history_data)
        for (id in ids) {
            findViewById<View>(id).setOnClickListener(this)
        }
        mRgType.setOnCheckedChangeListener(this)
    }

    /**
     * Each history button opens its history screen with the same extras bundle this screen
     * received, so the device, tab type and alarm info are passed on unchanged.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_back -> finish()
            R.id.data_ev_near_btn_history_data -> switchActivity(HistoryEVNearActivity::class.java, intent.extras)
            R.id.data_ev_bias_btn_history_data -> switchActivity(HistoryEVBiasActivity::class.java, intent.extras)
            R.id.data_ev_walk_btn_history_data -> switchActivity(HistoryEVWalkActivity::class.java, intent.extras)
            R.id.data_ev_sleep_btn_history_data -> switchActivity(HistoryEVSleepActivity::class.java, intent.extras)
        }
    }

    /**
     * All five toggled views are hidden first, so exactly one panel is visible after a valid
     * selection. An id matching no tab, such as -1 after clearCheck, leaves everything hidden and
     * loads nothing. Each selection requests again, so returning to a tab reloads its data.
     */
    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        updateCheckedAlpha(checkedId)
        mLlNear.visibility = View.GONE
        mLlBias.visibility = View.GONE
        mLlWalk.visibility = View.GONE
        mImgWalk.visibility = View.GONE
        mLlSleep.visibility = View.GONE
        when (checkedId) {
            R.id.device_ev_data_rb_near -> {
                mLlNear.visibility = View.VISIBLE
                loadData(API.GET_NEAR_DETAIL_INFO, true)
            }
            R.id.device_ev_data_rb_bias -> {
                mLlBias.visibility = View.VISIBLE
                loadData(API.GET_BIAS_DETAIL_INFO, true)
            }
            R.id.device_ev_data_rb_walk -> {
                mLlWalk.visibility = View.VISIBLE
                mImgWalk.visibility = View.VISIBLE
                loadData(API.GET_STEP_COUNT_TODAY, true)
            }
            R.id.device_ev_data_rb_sleep -> {
                mLlSleep.visibility = View.VISIBLE
                loadData(API.GET_UP_AND_SLEEP_TIME_YESTERDAY, true)
            }
        }
    }

    /**
     * The checked tab gets full opacity and the other three get 0.5; with no match, all four are
     * dimmed.
     */
    private fun updateCheckedAlpha(checkedId: Int) {
        val ids = intArrayOf(R.id.device_ev_data_rb_near, R.id.device_ev_data_rb_bias, R.id.device_ev_data_rb_walk, R.id.device_ev_data_rb_sleep)
        for (id in ids) {
            val view = findViewById<View>(id)
            view.alpha = if (checkedId == id) 1F else 0.5F
        }
    }

    /**
     * The token is always added. Alarm, near and bias requests are keyed by studentId, while walk
     * and sleep requests are keyed by bleDress; a null device sends "" for either key. Other APIs
     * get only the token.
     */
    override fun initParams(param: MParam) {
        param.addParam("token", F.mUser.token)
        when (param.api) {
            API.GET_ALARM_MAIN_INFO, API.GET_NEAR_DETAIL_INFO, API.GET_BIAS_DETAIL_INFO -> param.addParam("studentId", mDevice?.studentId ?: "")
            API.GET_STEP_COUNT_TODAY, API.GET_UP_AND_SLEEP_TIME_YESTERDAY -> param.addParam("bleDress", mDevice?.bleDress ?: "")
            else -> {}
        }
    }

    /**
     * A null response shows an error toast. A reply with isSuccess false, or with null data,
     * returns quietly and leaves the panel as it was. APIs not listed are ignored.
     */
    override fun disposeResult(api: API, response: String?) {
        if (response == null) {
            MyToast.showImgAndTextToast(this, R.mipmap.img_tip_error, R.string.request_error)
            return
        }
        when (api) {
            API.GET_ALARM_MAIN_INFO -> {
                // The alarm reply updates the same two header fields that initView fills from the
                // extra.
                val r = fromJson(response, ResultAlarmMainInfo::class.java)
                if (!r.isSuccess) return
                r.data?.let {
                    mTvLastUpdate.text = it.timeStr
                    mTvBattery.text = "${it.electric}%"
                }
            }
            API.GET_NEAR_DETAIL_INFO -> {
                val r = fromJson(response, ResultNearDetailInfo::class.java)
                if (!r.isSuccess) return
                r.data?.let { setNearDataInfo(it) }
            }
            API.GET_BIAS_DETAIL_INFO -> {
                val r = fromJson(response, ResultBiasDetailInfo::class.java)
                if (!r.isSuccess) return
                r.data?.let { setBiasDataInfo(it) }
            }
            API.GET_STEP_COUNT_TODAY -> {
                val r = fromJson(response, ResultWalkDetailInfo::class.java)
                if (!r.isSuccess) return
                r.data?.let { setWalkDataInfo(it) }
            }
            API.GET_UP_AND_SLEEP_TIME_YESTERDAY -> {
                val r = fromJson(response, ResultSleepDetailInfo::class.java)
                if (!r.isSuccess) return
                r.data?.let { setSleepDataInfo(it) }
            }
            else -> {}
        }
    }

    /**
     * Fills the near panel. isAlarm 1 selects the bad hint image, and any other value the good
     * one. A score under 80 turns both tiles and the bad-use strip to their abnormal backgrounds,
     * so 79 is abnormal and 80 is normal. Minute counts are split with integer division and
     * remainder, for example accuracyUseMinutes 135 gives 2 and 15.
     */
    private fun setNearDataInfo(data: NearDetailInfo) {
        mImgNearHint.setImageResource(if (data.isAlarm == 1) R.mipmap.near_bad else R.mipmap.near_good)
        // Score and average go through NumAnim.startAnim instead of being set as text directly.
        NumAnim.startAnim(mTvNearTodayScore, data.score)
        NumAnim.startAnim(mTvNearAverageScore, data.avgNear)
        mTvNearTodayWear.text = Arith.convert2Price(data.todayUseMinutes.toDouble() / 60).toString()
        mTvNearCorrect.text = data.accuracy.toString()
        mImgNearTooNear.setImageResource(if (data.score < 80) R.mipmap.abnormal_data_bg else R.mipmap.data_bg)
        mTvNearTooNear.text = data.near.toString()
        mImgNearNotCorrect.setImageResource(if (data.score < 80) R.mipmap.abnormal_data_bg else R.mipmap.data_bg)
        mTvNearNotCorrect.text = data.nearNoRedress.toString()
        mTvNearGoodUseHour.text = (data.accuracyUseMinutes / 60).toString()
        mTvNearGoodUseMinute.text = (data.accuracyUseMinutes % 60).toString()
        mLlNearBadUse.setBackgroundResource(if (data.score < 80) R.mipmap.logout_bg else R.mipmap.login_btn_login_bg)
        // Horizontal padding is set again right after the background change, because a background
        // drawable with its own padding can replace the view's padding.
        mLlNearBadUse.setPadding(resources.getDimensionPixelSize(R.dimen.x68), 0, resources.getDimensionPixelSize(R.dimen.x68), 0)
        // nearMinutes is split the same way, for example 61 shows 1 and 1.
        mTvNearBadUseHour.text = (data.nearMinutes / 60).toString()
        mTvNearBadUseMinute.text = (data.nearMinutes % 60).toString()
    }

    /**
     * Fills the bias panel with the same rules as the near panel, reading avgSkew, skew,
     * skewNoRedress and skewMinutes in place of the near fields.
     */
    private fun setBiasDataInfo(data: BiasDetailInfo) {
        mImgBiasHint.setImageResource(if (data.isAlarm == 1) R.mipmap.bias_bad else R.mipmap.bias_good)
        NumAnim.startAnim(mTvBiasTodayScore, data.score)
        NumAnim.startAnim(mTvBiasAverageScore, data.avgSkew)
        // As in the near panel, today's wear is shown in fractional hours, so 90 minutes shows 1.5.
        mTvBiasTodayWear.text = Arith.convert2Price(data.todayUseMinutes.toDouble() / 60).toString()
        mTvBiasCorrect.text = data.accuracy.toString()
        // Same score-under-80 rule as the near tiles, so both bias tiles always share one
        // background choice.
        mImgBiasAlarm.setImageResource(if (data.score < 80) R.mipmap.abnormal_data_bg else R.mipmap.data_bg)
        mTvBiasAlarm.text = data.skew.toString()
        mImgBiasNotCorrect.setImageResource(if (data.score < 80) R.mipmap.abnormal_data_bg else R.mipmap.data_bg)
        mTvBiasNotCorrect.text = data.skewNoRedress.toString()
        mTvBiasGoodUseHour.text = (data.accuracyUseMinutes / 60).toString()
        mTvBiasGoodUseMinute.text = (data.accuracyUseMinutes % 60).toString()
        mLlBiasBadUse.setBackgroundResource(if (data.score < 80) R.mipmap.logout_bg else R.mipmap.login_btn_login_bg)
        // Padding is reapplied after the background change, as in the near panel.
        mLlBiasBadUse.setPadding(resources.getDimensionPixelSize(R.dimen.x68), 0, resources.getDimensionPixelSize(R.dimen.x68), 0)
        mTvBiasBadUseHour.text = (data.skewMinutes / 60).toString()
        mTvBiasBadUseMinute.text = (data.skewMinutes % 60).toString()
    }

    /**
     * Fills the walk panel: the score goes through NumAnim and the step count is shown as plain
     * text.
     */
    private fun setWalkDataInfo(data: WalkDetailInfo) {
        NumAnim.startAnim(mTvWalkTodayScore, data.score)
        mTvWalkStepCnt.text = data.count.toString()
    }

    /**
     * Fills the sleep panel from yesterday's data. sleepMinute 450 shows 7 and 30.
     * standardSleepMinutes uses integer division before the fixed suffix, so 510 shows 8 and drops
     * the half hour.
     */
    private fun setSleepDataInfo(data: SleepDetailInfo) {
        NumAnim.startAnim(mTvSleepTodayScore, data.score)
        mTvSleepHour.text = (data.sleepMinute / 60).toString()
        mTvSleepMinute.text = (data.sleepMinute % 60).toString()
        mTvStandardSleep.text = "${data.standardSleepMinutes / 60}\u5c0f\u65f6"
        // A full timestamp of 16 characters is cut down to its HH:mm part
        var sleepTime = data.sleepTime
        // The fixed marker string is kept as it is; values of any length other than 16 are also
        // shown unchanged.
        if (sleepTime != "\u65e0\u8bb0\u5f55") {
            if (sleepTime.length == 16) sleepTime = sleepTime.substring(11, 16)
        }
        mTvSleepTime.text = sleepTime
        // Unit 0 is TypedValue.COMPLEX_UNIT_PX, so the raw pixel size of the dimension is used;
        // the marker string gets the smaller x30 size and a time gets x50.
        mTvSleepTime.setTextSize(0, resources.getDimensionPixelSize(if (sleepTime == "\u65e0\u8bb0\u5f55") R.dimen.x30 else R.dimen.x50).toFloat())
        // Wake time follows the same trimming and sizing as sleep time.
        var upTime = data.upTime
        if (upTime != "\u65e0\u8bb0\u5f55") {
            if (upTime.length == 16) upTime = upTime.substring(11, 16)
        }
        mTvWakeTime.text = upTime
        mTvWakeTime.setTextSize(0, resources.getDimensionPixelSize(if (upTime == "\u65e0\u8bb0\u5f55") R.dimen.x30 else R.dimen.x50).toFloat())
        // state 0 gives the normal sleep and wake backgrounds, and any other value the abnormal
        // ones. Exactly one of the three labels is enabled for state 0, 1 or 2; a state outside
        // that range disables all three while the abnormal backgrounds still show.
        val state = data.state
        mImgSleepTime.setImageResource(if (state == 0) R.mipmap.sleep_time_bg else R.mipmap.abnormal_sleep_time_bg)
        mImgWakeTime.setImageResource(if (state == 0) R.mipmap.wake_time_bg else R.mipmap.abnormal_wake_time_bg)
        mTvSleepSufficient.isEnabled = state == 0
        mTvSleepInsufficient.isEnabled = state == 1
        mTvSleepSerious.isEnabled = state == 2
    }

}
