/*
 * Shows one EV device's summary and runs a sync that chains server requests and BLE commands.
 * Opening the screen fetches the alarm summary and fills the counters. The sync button, or a new
 * connection, fetches server time and writes it to the device. It then walks a fixed sequence of
 * BLE commands in which each reply reaching receiveMsg sends the next one. mCurrentBleCmd matches
 * each reply to the last command sent, mContextsSb gathers reply hex for the final upload, and
 * mCurrent/mTotal drive the loading progress; EventBus lets other screens send commands through
 * this activity and get the replies it does not handle.
 */
package com.ralnenex.app.activity.ev

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.meg7.widget.CustomShapeImageView
import com.ralnenex.app.F
import com.ralnenex.app.R
import com.ralnenex.app.activity.BleBaseActivity
import com.ralnenex.app.constants.API
import com.ralnenex.app.constants.BleCmd
import com.ralnenex.app.constants.DeviceName
import com.ralnenex.app.model.AlarmMainInfo
import com.ralnenex.app.model.BleMsgEvent
import com.ralnenex.app.model.BleRecEvent
import com.ralnenex.app.model.BleSendEvent
import com.ralnenex.app.model.ErrorFinishEvent
import com.ralnenex.app.model.MParam
import com.ralnenex.app.result.Result
import com.ralnenex.app.result.ResultAlarmMainInfo
import com.ralnenex.app.result.ResultServerTime
import com.ralnenex.app.util.HexUtil
import com.ralnenex.common.view.MyToast
import de.greenrobot.event.EventBus

class DeviceEVDetailActivity : BleBaseActivity(), View.OnClickListener {

    private lateinit var mImgAvatar: CustomShapeImageView
    private lateinit var mTvType: TextView
    private lateinit var mTvUsername: TextView
    private lateinit var mTvLastUpdate: TextView
    private lateinit var mTvBattery: TextView
    private lateinit var mTvEyeCnt: TextView
    private lateinit var mTvDeflectHeadAlarmCnt: TextView
    private lateinit var mTvStepCnt: TextView
    private lateinit var mTvSleepHour: TextView
    private lateinit var mBtnFirmwareUpdate: TextView
    private lateinit var mLlVersion: View
    private lateinit var mTvVersion: TextView
    /**
     * Latest summary from the server, passed on to the data screen; null until a successful load.
     */
    private var mAlarmMainInfo: AlarmMainInfo? = null
    /**
     * Raw bytes of the latest reply; bytes 2 and 3 decide when the alarm and daily-study steps
     * move on.
     */
    private var mByteArray: ByteArray? = null
    /**
     * mCurrent counts replies handled in this sync and mTotal is the expected count; both are
     * reset on the POWER_GET reply.
     */
    private var mCurrent: Int = 0
    private var mTotal: Int = 0
    /**
     * Hex of the latest reply, sent as the content of UPLOAD_ELECTRIC_DATA.
     */
    private var mContextStr = ""
    /**
     * Comma-joined reply hex from SYSTEM_ALARM through BOW_EV_ALARM, sent as contexts in
     * UPLOAD_DATA.
     */
    private val mContextsSb = StringBuilder()
    private var mInstructStr = ""

    override fun init() {
        // Extras must load first, since initView and the first request read mDevice.
        loadExtraData()

        initView()

        setListener()
    }

    private fun loadExtraData() {
        intent.extras?.run {
            mDevice = getParcelable("device")
        }
    }

    private fun initView() {
        mImgAvatar = findViewById(R.id.device_dev_etail_img_avatar)
        mTvType = findViewById(R.id.device_ev_detail_tv_type)
        mTvUsername = findViewById(R.id.device_ev_detail_tv_username)
        mTvLastUpdate = findViewById(R.id.device_ev_detail_tv_last_update)
        mTvBattery = findViewById(R.id.device_ev_detail_tv_battery)
        mTvEyeCnt = findViewById(R.id.device_ev_detail_tv_eye_cnt)
        mTvDeflectHeadAlarmCnt = findViewById(R.id.device_ev_detail_tv_deflect_head_alarm_cnt)
        mTvStepCnt = findViewById(R.id.device_ev_detail_tv_step_cnt)
        mTvSleepHour = findViewById(R.id.device_ev_detail_tv_sleep_hour)
        mBtnFirmwareUpdate = findViewById(R.id.device_ev_detail_btn_firmware_update)
        mLlVersion = findViewById(R.id.device_ev_detail_ll_version)
        mTvVersion = findViewById(R.id.device_ev_detail_tv_version)

        mDevice?.run {
            // A sex of 0 picks the boy avatar; any other value picks the girl.
            mImgAvatar.setImageResource(if (sex == 0) R.mipmap.img_child_avatar_boy else R.mipmap.img_child_avatar_girl)
            mTvUsername.text = glassName
            // Shows the version text stored under the device's BLE address, as the
            // FIRMWARE_VERSION step writes it, or the fallback until one is stored.
            mTvVersion.text = getString(bleDress ?: "", "Ver1.1.11")
            mTvType.text = "EV"
        }

        // The opening load uses the plain variant, so its response neither closes a dialog nor
        // shows the sync hint.
        loadData(API.GET_ALARM_MAIN_INFO, true)

        // Limits scanning to names matching the EV fuzzy name, used when a sync starts with no
        // connection.
        initScanRule(DeviceName.DEVICE_EV.fuzzyName)
    }

    private fun setListener() {
        findViewById<View>(R.id.btn_back).setOnClickListener(this)
        findViewById<View>(R.id.device_ev_detail_btn_more).setOnClickListener(this)
        findViewById<View>(R.id.device_ev_detail_ll_eye).setOnClickListener(this)
        findViewById<View>(R.id.device_ev_detail_ll_deflect_head).setOnClickListener(this)
        findViewById<View>(R.id.device_ev_detail_ll_walk).setOnClickListener(this)
        findViewById<View>(R.id.device_ev_detail_ll_sleep).setOnClickListener(this)
        findViewById<View>(R.id.device_ev_detail_btn_sync_data).setOnClickListener(this)
        findViewById<View>(R.id.device_ev_detail_btn_firmware_update).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_back -> finish()
            R.id.device_ev_detail_btn_more -> {
                val bundle = Bundle()
                bundle.putParcelable("device", mDevice)
                switchActivity(DeviceEVConfigActivity::class.java, bundle)
            }
            R.id.device_ev_detail_ll_eye -> viewTypeData(1)
            R.id.device_ev_detail_ll_deflect_head -> viewTypeData(2)
            R.id.device_ev_detail_ll_walk -> viewTypeData(3)
            R.id.device_ev_detail_ll_sleep -> viewTypeData(4)
            // Without a connection, the search runs first and onDeviceConnectSuccess starts the
            // sync once connected.
            R.id.device_ev_detail_btn_sync_data -> if (mBleManager.isConnected(mDevice?.bleDress)) syncData() else searchBleDevice()
        }
    }

    private fun viewTypeData(dataType: Int) {
        // Passes this activity's extras, which hold "device", plus the clicked row's type (1 eye,
        // 2 deflect head, 3 walk, 4 sleep) and the summary; with no extras a null bundle is
        // passed.
        val bundle = intent.extras
        bundle?.run {
            putInt("device_data_type", dataType)
            putParcelable("alarm_main_info", mAlarmMainInfo)
        }
        switchActivity(DeviceEVDataActivity::class.java, bundle)
    }

    override fun onDeviceConnectSuccess() {
        syncData()
    }

    private fun syncData() {
        showLoadingDialog("正在同步\n请稍候")
        // The sync begins with server time, whose response sends the time-set command.
        loadData(API.GET_SERVER_TIME, false)
    }

    override fun initParams(param: MParam) {
        param.run {
            when (api) {
                // Both summary variants take the same parameters; only disposeResult treats them
                // differently.
                API.GET_ALARM_MAIN_INFO, API.GET_ALARM_MAIN_INFO_ -> {
                    addParam("token", F.mUser.token)
                    addParam("studentId", mDevice?.studentId ?: "")
                }
                API.GET_SERVER_TIME -> addParam("token", F.mUser.token)
                API.UPLOAD_ELECTRIC_DATA -> {
                    addParam("token", F.mUser.token)
                    addParam("deviceId", mDevice?.bleDress ?: "")
                    // mContextStr holds the POWER_GET reply here, because receiveMsg sets it
                    // before requesting this upload.
                    addParam("content", mContextStr)
                }
                API.UPLOAD_DATA -> {
                    addParam("token", F.mUser.token)
                    addParam("glassBleDress", mDevice?.bleDress ?: "")
                    addParam("contexts", mContextsSb.toString())
                    addParam("instruct", "")
                    addParam("appVersion", F.VERSION_NAME)
                    // mVersion is parsed from the FIRMWARE_VERSION reply just before this request.
                    addParam("firmwareVersion", mVersion)
                    addParam("mType", "android")
                }
                else -> {}
            }
        }
    }

    override fun disposeResult(api: API, response: String?) {
        if (response == null) {
            MyToast.showImgAndTextToast(this, R.mipmap.img_tip_error, R.string.request_error)
            // A failed request ends a running sync too.
            dismissLoadingDialog()
            return
        }
        when (api) {
            API.GET_ALARM_MAIN_INFO, API.GET_ALARM_MAIN_INFO_ -> {
                val result = fromJson<ResultAlarmMainInfo>(response, ResultAlarmMainInfo::class.java)
                // Only the post-upload refresh, marked by the trailing-underscore variant, closes
                // the sync dialog, whatever it returns, as the upload has already succeeded; the
                // initial load on opening leaves no dialog to close.
                if (api == API.GET_ALARM_MAIN_INFO_) {
                    dismissLoadingDialog()
                    showNewHintDialog("数据同步成功")
                }
                if (!result.isSuccess) return
                result.data?.run {
                    this@DeviceEVDetailActivity.mAlarmMainInfo = this
                    mTvLastUpdate.text = timeStr
                    mTvBattery.text = "$electric%"
                    mTvEyeCnt.text = near.toString()
                    mTvDeflectHeadAlarmCnt.text = skew.toString()
                    mTvStepCnt.text = stepCount.toString()
                    mTvSleepHour.text = sleepHours.toString()
                }
            }
            API.GET_SERVER_TIME -> {
                val serverTime = fromJson<ResultServerTime>(response, ResultServerTime::class.java)
                if (!serverTime.isSuccess) {
                    showToast(serverTime.msg)
                    dismissLoadingDialog()
                    return
                }
                // If no command can be built, nothing is sent and the loading dialog stays open.
                val cmd = HexUtil.generateSystemTimeCmd(serverTime.time)
                cmd?.run {
                    // The time bytes are put on the shared enum constant, so writeCmd sends them
                    // with SYSTEM_TIME_SET.
                    BleCmd.SYSTEM_TIME_SET.byteArray = this
                    sendCmdMsg(BleCmd.SYSTEM_TIME_SET)
                }
            }
            API.UPLOAD_ELECTRIC_DATA -> {
                val result = fromJson<Result>(response, Result::class.java)
                if (!result.isSuccess) {
                    showToast(result.msg)
                    dismissLoadingDialog()
                    return
                }
                // With the battery reply uploaded, reading the stored alarm records begins.
                sendCmdMsg(BleCmd.SYSTEM_ALARM)
            }
            API.UPLOAD_DATA -> {
                val result = fromJson<Result>(response, Result::class.java)
                if (!result.isSuccess) {
                    showToast(result.msg)
                    dismissLoadingDialog()
                    return
                }
                // The refresh and record clearing start together; the refresh response closes the
                // dialog, while the CLEAR_RECORD reply only sets progress.
                loadData(API.GET_ALARM_MAIN_INFO_, false)
                sendCmdMsg(BleCmd.CLEAR_RECORD)
            }
            else -> {}
        }
    }

    private var mCurrentBleCmd: BleCmd? = null

    private fun sendCmdMsg(bleCmd: BleCmd) {
        // Only the last command is remembered, so a reply is matched to whichever command was sent
        // most recently.
        mCurrentBleCmd = bleCmd
        writeCmd(bleCmd)
    }

    override fun receiveMsg(msg: ByteArray?) {
        mByteArray = msg
        mInstructStr = HexUtil.bytes2HexStringWithNoSpace(mCurrentBleCmd?.byteArray)
        mContextStr = HexUtil.bytes2HexStringWithNoSpace(msg)
        when (mCurrentBleCmd) {
            // The time-set reply is not uploaded; it only moves on to the battery read.
            BleCmd.SYSTEM_TIME_SET -> sendCmdMsg(BleCmd.POWER_GET)
            BleCmd.POWER_GET -> {
                loadData(API.UPLOAD_ELECTRIC_DATA, false)
                // The buffers reset here rather than in syncData, so each sync starts with empty
                // contexts and progress 0.
                mContextsSb.clear()
                mCurrent = 0
                mTotal = 0
                setLoadingProgress(0)
            }
            BleCmd.SYSTEM_ALARM -> {
                if (mTotal == 0) {
                    // Set once from the first alarm reply: byte 2 plus nine further replies. With
                    // byte 2 = 3, mTotal is 12; DAILY_STUDY taking two replies plus the seven
                    // later steps makes those nine.
                    mTotal = HexUtil.byte2int(mByteArray!![2]) + 9
                }
                updateProgress()
                mContextsSb.append(mContextStr + ",")
                // Alarm replies keep coming without new sends; when bytes 2 and 3 are equal, the
                // daily-study read starts.
                if (mByteArray!![2] == mByteArray!![3]) sendCmdMsg(BleCmd.DAILY_STUDY)
            }
            BleCmd.DAILY_STUDY -> {
                updateProgress()

                mContextsSb.append(mContextStr + ",")
                // Any earlier daily-study reply is appended and the next one is awaited; byte 2
                // equal to 2 moves on to step stats.
                if (mByteArray!![2].toInt() == 2) sendCmdMsg(BleCmd.STEP_STAT)
            }
            BleCmd.STEP_STAT -> {
                updateProgress()
                mContextsSb.append(mContextStr + ",")
                sendCmdMsg(BleCmd.WAKE_TIME)
            }
            BleCmd.WAKE_TIME -> {
                updateProgress()
                mContextsSb.append(mContextStr + ",")
                sendCmdMsg(BleCmd.BED_TIME)
            }
            BleCmd.BED_TIME -> {
                updateProgress()
                mContextsSb.append(mContextStr + ",")
                sendCmdMsg(BleCmd.DAILY_USE)
            }
            BleCmd.DAILY_USE -> {
                updateProgress()
                mContextsSb.append(mContextStr + ",")
                sendCmdMsg(BleCmd.BIAS_ALARM)
            }
            BleCmd.BIAS_ALARM -> {
                updateProgress()
                mContextsSb.append(mContextStr + ",")
                sendCmdMsg(BleCmd.BOW_EV_ALARM)
            }
            BleCmd.BOW_EV_ALARM -> {
                updateProgress()
                // The last context gets no trailing comma, so the uploaded list has no empty
                // entry.
                mContextsSb.append(mContextStr)
                sendCmdMsg(BleCmd.FIRMWARE_VERSION)
            }
            BleCmd.FIRMWARE_VERSION -> {
                updateProgress()

                // Bytes 3, 4 and 5 form the version; replies holding 1, 2 and 3 give "1.2.3". The
                // reply is not added to the contexts.
                mVersion = "${HexUtil.byte2int(msg!![3])}.${HexUtil.byte2int(msg[4])}.${HexUtil.byte2int(msg[5])}"
                // Stored under the device address with the "Ver" prefix, the same form initView
                // shows next time.
                putString(mBleDevice!!.device!!.address, "Ver$mVersion")
                mTvVersion.text = "Ver$mVersion"

                loadData(API.UPLOAD_DATA, false)
            }
            BleCmd.CLEAR_RECORD -> {
                // Sets progress to 108, beyond the 100 the counter reaches after the final step.
                setLoadingProgress(108)
            }
            // Replies to any other command are forwarded to event subscribers
            else -> EventBus.getDefault().post(BleRecEvent(mCurrentBleCmd!!, msg!!))
        }
    }

    private var mVersion: String = ""

    private fun updateProgress() {
        // The counter is raised before dividing, so with mTotal 12 the first reply gives 100/12 =
        // 8 and the twelfth gives 100.
        setLoadingProgress((++mCurrent * 100.0 / mTotal).toInt())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Registered here and unregistered in onDestroy, so events reach this screen for its whole
        // lifetime.
        EventBus.getDefault().register(this)
    }

    @Suppress("unused")
    fun onEventMainThread(event: BleSendEvent) = sendCmdMsg(event.bleCmd)

    @Suppress("unused")
    fun onEventMainThread(event: BleMsgEvent) = receiveMsg(event.msg)

    @Suppress("unused")
    fun onEventMainThread(event: ErrorFinishEvent) = finish()

    override fun onDestroy() {
        super.onDestroy()

        EventBus.getDefault().unregister(this)
        // Leaving this screen drops every BLE connection, not just this device's, and then
        // releases the manager.
        mBleManager.disconnectAllDevice()
        mBleManager.destroy()
    }

    override fun getLayoutResID() = R.layout.activity_device_ev_detail
}
