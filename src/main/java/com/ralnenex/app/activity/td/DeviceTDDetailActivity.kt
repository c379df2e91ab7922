/*
 * Shows one TD device's details and runs its Bluetooth sync and calibration. Server data flows
 * through loadData: initParams fills each request and disposeResult handles the reply. Bluetooth
 * replies arrive in receiveMsg and are read according to mCurrentBleCmd, the last command sent. A
 * sync is a strict chain: fetch server time, set the device time, read power and upload it, read
 * the alarm records and then four more records plus the firmware version, upload them together,
 * refresh the details and clear the device record. When the device is not connected, mAction holds
 * the requested work so onDeviceConnectSuccess can resume it.
 */
package com.ralnenex.app.activity.td

import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.ralnenex.app.F
import com.ralnenex.app.R
import com.ralnenex.app.activity.BleBaseActivity
import com.ralnenex.app.constants.API
import com.ralnenex.app.constants.BleCmd
import com.ralnenex.app.constants.DeviceName
import com.ralnenex.app.dialog.CalibrationDialog
import com.ralnenex.app.model.BleMsgEvent
import com.ralnenex.app.model.BleRecEvent
import com.ralnenex.app.model.BleSendEvent
import com.ralnenex.app.model.ErrorFinishEvent
import com.ralnenex.app.model.FilletDetailInfo
import com.ralnenex.app.model.MParam
import com.ralnenex.app.result.Result
import com.ralnenex.app.result.ResultFilletDetailInfo
import com.ralnenex.app.result.ResultServerTime
import com.ralnenex.app.util.HexUtil
import com.ralnenex.common.util.Arith
import com.ralnenex.common.view.MyToast

import de.greenrobot.event.EventBus

/**
 * 设备详情TD页面
 */
class DeviceTDDetailActivity : BleBaseActivity(), View.OnClickListener, CalibrationDialog.OnCalibrationActionListener {

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_back -> finish()
            R.id.device_td_detail_btn_more -> {
                val bundle = Bundle()
                bundle.putParcelable("device", mDevice)
                switchActivity(DeviceTDConfigActivity::class.java, bundle)
            }
            R.id.device_td_detail_btn_calibration -> showCalibrationDialog()
            R.id.device_td_detail_btn_history_data -> {
                switchActivity(HistoryTDActivity::class.java, intent.extras)
            }
            // Sync only starts the chain. Every later step is started by a server reply in
            // disposeResult or a device reply in receiveMsg.
            R.id.device_td_detail_btn_sync_data -> {
                mAction = ACTION.ACTION_SYNC
                // mAction is set before the connection check. A scan that connects later runs the
                // same work through onDeviceConnectSuccess.
                if (mBleManager.isConnected(mDevice?.bleDress)) {
                    syncData()
                } else {
                    searchBleDevice()
                }
            }
        }
    }

    /**
     * The dialog is stretched to the full screen width taken from F.mDisplayWidth and centred. The
     * two calibration choices come back to this activity through the listener.
     */
    private fun showCalibrationDialog() {
        var dialog = CalibrationDialog(this)
        dialog.setOnCalibrationActionListener(this)
        var params = dialog.window?.attributes
        params?.width = F.mDisplayWidth
        dialog.window?.attributes = params
        dialog.window?.setGravity(Gravity.CENTER)
        dialog.show()
    }

    override fun onCalibrationBow() {
        mAction = ACTION.ACTION_CALIBRATE_BOW
        if (mBleManager.isConnected(mDevice?.bleDress)) {
            sendCmdMsg(BleCmd.CALIBRATION_BOW)
        } else {
            searchBleDevice()
        }
    }

    override fun onCalibrationBias() {
        mAction = ACTION.ACTION_CALIBRATE_BIAS
        if (mBleManager.isConnected(mDevice?.bleDress)) {
            sendCmdMsg(BleCmd.CALIBRATION_BIAS)
        } else {
            searchBleDevice()
        }
    }

    /**
     * Resumes whatever mAction holds. It defaults to ACTION_SYNC, so a connection made before any
     * calibration choice starts a sync.
     */
    override fun onDeviceConnectSuccess() {
        when (mAction) {
            ACTION.ACTION_SYNC -> {
                syncData()
            }
            ACTION.ACTION_CALIBRATE_BOW -> {
                sendCmdMsg(BleCmd.CALIBRATION_BOW)
            }
            ACTION.ACTION_CALIBRATE_BIAS -> {
                sendCmdMsg(BleCmd.CALIBRATION_BIAS)
            }
        }
    }

    /**
     * The loading dialog stays up across the whole chain. It is closed by a failed request, by a
     * failed result, or by the refresh that follows the data upload.
     */
    private fun syncData() {
        showLoadingDialog("正在同步\n请稍候")
        loadData(API.GET_SERVER_TIME, false)
    }

    private lateinit var mImgAvatar: ImageView
    private lateinit var mTvType: TextView
    private lateinit var mTvName: TextView
    private lateinit var mTvLastUpdate: TextView
    private lateinit var mTvBattery: TextView
    private lateinit var mImgBowHint: ImageView
    private lateinit var mImgBiasHint: ImageView
    private lateinit var mTvTodayWear: TextView
    private lateinit var mTvBowAlarm: TextView
    private lateinit var mTvBiasAlarm: TextView
    private lateinit var mTvNotCorrect: TextView
    private lateinit var mTvBowMinute: TextView
    private lateinit var mTvBowSec: TextView
    private lateinit var mTvBiasMinute: TextView
    private lateinit var mTvBiasSec: TextView
    private lateinit var mFont: Typeface


    /**
     * loadExtraData must run first, because initView reads mDevice for the header, and the first
     * detail request needs mDevice's studentId.
     */
    override fun init() {
        loadExtraData()
        initView()
        setListener()
    }

    private fun loadExtraData() {
        var bundle = intent.extras
        if (bundle != null) {
            // If the extras hold no "device", mDevice keeps its earlier value. The header is then
            // left unfilled.
            mDevice = bundle.getParcelable("device")
        }
    }

    private fun initView() {
        mImgAvatar = findViewById(R.id.device_td_detail_img_avatar)
        mTvType = findViewById(R.id.device_td_detail_tv_type)
        mTvName = findViewById(R.id.device_td_detail_tv_name)
        mTvLastUpdate = findViewById(R.id.device_td_detail_tv_last_update)
        mTvBattery = findViewById(R.id.device_td_detail_tv_battery)

        mFont = Typeface.createFromAsset(assets, "digital-7.ttf")

        mImgBowHint = findViewById(R.id.device_td_detail_img_bow)
        mImgBiasHint = findViewById(R.id.device_td_detail_img_bias)

        mTvTodayWear = findViewById(R.id.device_td_detail_tv_today_wear)
        setDigitalFont(mTvTodayWear)
        mTvBowAlarm = findViewById(R.id.device_td_detail_tv_bow_alarm)
        setDigitalFont(mTvBowAlarm)
        mTvBiasAlarm = findViewById(R.id.device_td_detail_tv_bias_alarm)
        setDigitalFont(mTvBiasAlarm)
        mTvNotCorrect = findViewById(R.id.device_td_detail_tv_not_correct)
        setDigitalFont(mTvNotCorrect)
        mTvBowMinute = findViewById(R.id.device_td_detail_tv_bow_hour)
        setDigitalFont(mTvBowMinute)
        mTvBowSec = findViewById(R.id.device_td_detail_tv_bow_minute)
        setDigitalFont(mTvBowSec)
        mTvBiasMinute = findViewById(R.id.device_td_detail_tv_bias_hour)
        setDigitalFont(mTvBiasMinute)
        mTvBiasSec = findViewById(R.id.device_td_detail_tv_bias_minute)
        setDigitalFont(mTvBiasSec)


        if (mDevice != null) {
            // A sex value of 0 picks the boy image. Any other value, not only 1, picks the girl
            // image.
            mImgAvatar.setImageResource(if (mDevice?.sex == 0) R.mipmap.img_child_avatar_boy else R.mipmap.img_child_avatar_girl)
            mTvType.text = "TD"
            mTvName.text = mDevice?.glassName
        }
        // The first detail load uses the plain API, so disposeResult only fills the views and
        // shows no sync hint.
        loadData(API.GET_FILLET_DETAIL_INFO, true)
        initScanRule(DeviceName.DEVICE_TD.fuzzyName)
    }

    private fun setDigitalFont(textView: TextView) {
        textView.typeface = mFont
    }

    private fun setListener() {
        // Each of these ids must exist in the layout. findViewById would otherwise return null and
        // the call would fail.
        val ids = intArrayOf(R.id.btn_back, R.id.device_td_detail_btn_more, R.id.device_td_detail_btn_history_data, R.id.device_td_detail_btn_sync_data, R.id.device_td_detail_btn_calibration)
        for (id in ids) {
            findViewById<View>(id).setOnClickListener(this)
        }
    }

    /**
     * Stays empty until a FIRMWARE_VERSION reply is parsed. It is sent as firmwareVersion in
     * UPLOAD_DATA.
     */
    private var mVersion = ""

    override fun initParams(param: MParam) {
        when (param.api) {
            // Both detail APIs send the same parameters. Only the API value tells them apart in
            // disposeResult. A null device sends an empty studentId.
            API.GET_FILLET_DETAIL_INFO, API.GET_FILLET_DETAIL_INFO_ -> {
                param.addParam("token", F.mUser.token)
                param.addParam("studentId", mDevice?.studentId ?: "")
            }
            API.GET_SERVER_TIME -> {
                param.addParam("token", F.mUser.token)
            }
            API.UPLOAD_ELECTRIC_DATA -> {
                param.addParam("token", F.mUser.token)
                param.addParam("deviceId", mDevice?.bleDress ?: "")
                // mContextStr holds the hex of the POWER_GET reply here, because receiveMsg sets
                // it before calling loadData for this API.
                param.addParam("content", mContextStr)
            }
            API.UPLOAD_DATA -> {
                param.addParam("token", F.mUser.token)
                param.addParam("glassBleDress", mDevice?.bleDress ?: "")
                // A comma-separated list of the hex replies collected since POWER_GET. The last
                // entry, from BOW_TD_ALARM, has no trailing comma.
                param.addParam("contexts", mContextsSb.toString())
                param.addParam("instruct", "")
                param.addParam("appVersion", F.VERSION_NAME)
                param.addParam("firmwareVersion", mVersion)
                param.addParam("mType", "android")
            }
            else->{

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
            API.GET_FILLET_DETAIL_INFO, API.GET_FILLET_DETAIL_INFO_ -> {
                val result = fromJson(response, ResultFilletDetailInfo::class.java)
                // Only the refresh that follows a sync closes the loading dialog, whatever it
                // returns, as the upload has already succeeded; the first load on opening uses the
                // plain API and shows no hint.
                if (api == API.GET_FILLET_DETAIL_INFO_) {
                    dismissLoadingDialog()
                    showNewHintDialog("数据同步成功")
                }
                if (!result.isSuccess) {
                    return
                }
                result.data?.let {
                    setFilletDetailInfo(it)
                }
            }
            API.GET_SERVER_TIME -> {
                val result = fromJson(response, ResultServerTime::class.java)
                if (!result.isSuccess) {
                    showToast(result.msg)
                    dismissLoadingDialog()
                    return
                }
                // The time string is turned into the time-set command's bytes. The value is stored
                // on the shared BleCmd entry, so writeCmd sends the fresh bytes, and the entry
                // keeps them afterwards.
                val timeCmd = HexUtil.generateSystemTimeCmd(result.time) ?: return
                BleCmd.SYSTEM_TIME_SET.byteArray = timeCmd
                sendCmdMsg(BleCmd.SYSTEM_TIME_SET)
            }
            API.UPLOAD_ELECTRIC_DATA -> {
                val result = fromJson(response, Result::class.java)
                if (!result.isSuccess) {
                    showToast(result.msg)
                    dismissLoadingDialog()
                    return
                }
                // The sync chain continues on the device only after the power upload succeeds.
                sendCmdMsg(BleCmd.SYSTEM_ALARM)
            }
            API.UPLOAD_DATA -> {
                val result = fromJson(response, Result::class.java)
                if (!result.isSuccess) {
                    showToast(result.msg)
                    dismissLoadingDialog()
                    return
                }
                // The refresh uses the post-sync API so its reply closes the loading dialog.
                // CLEAR_RECORD is sent at the same time rather than after the refresh.
                loadData(API.GET_FILLET_DETAIL_INFO_, false)
                sendCmdMsg(BleCmd.CLEAR_RECORD)
            }
            else->{

            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registration is needed for the onEventMainThread methods below. Under greenrobot
        // EventBus, those methods run on the main thread for the matching event types.
        EventBus.getDefault().register(this)
    }

    /**
     * Lets other components send commands through this activity, so mCurrentBleCmd still matches
     * the reply that follows.
     */
    fun onEventMainThread(event: BleSendEvent) {
        sendCmdMsg(event.bleCmd)
    }

    fun onEventMainThread(event: BleMsgEvent) {
        receiveMsg(event.msg)
    }

    fun onEventMainThread(event: ErrorFinishEvent) {
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        // The Bluetooth manager is disconnected and destroyed together with the screen, so any
        // sync still in progress stops.
        mBleManager.disconnectAllDevice()
        mBleManager.destroy()
    }

    private var mCurrentBleCmd: BleCmd? = null

    /**
     * 发送指令
     */
    private fun sendCmdMsg(bleCmd: BleCmd) {
        // Set before writing. The reply, whenever it comes, is read according to this command, so
        // only one command may be in flight at a time.
        mCurrentBleCmd = bleCmd
        writeCmd(bleCmd)
    }

    private var mByteArray: ByteArray? = null

    /**
     * Each reply is read as the answer to mCurrentBleCmd. Replies with no case here are forwarded
     * on the bus as BleRecEvent.
     */
    override fun receiveMsg(msg: ByteArray?) {
        mByteArray = msg
        mInstructStr = HexUtil.bytes2HexStringWithNoSpace(mCurrentBleCmd?.byteArray)
        mContextStr = HexUtil.bytes2HexStringWithNoSpace(msg)
        val bus = EventBus.getDefault()
        when (mCurrentBleCmd) {
            BleCmd.SYSTEM_TIME_SET -> {
                sendCmdMsg(BleCmd.POWER_GET)
            }
            BleCmd.POWER_GET -> {
                // The counters and buffer are reset here, at the start of record collection. A
                // repeated sync therefore does not mix in old records.
                loadData(API.UPLOAD_ELECTRIC_DATA, false)
                mTotal = 0
                mCurrent = 0
                setLoadingProgress(0)
                mContextsSb.clear()
            }
            BleCmd.SYSTEM_ALARM -> {
                // The total is fixed from the first alarm reply only. It is the byte at index 2
                // plus 5, matching the five single replies from STEP_STAT to FIRMWARE_VERSION. For
                // example, a byte value of 3 gives 8, and the eighth reply reaches 100%.
                if (mTotal == 0) {
                    mTotal = HexUtil.byte2int(mByteArray!![2]) + 5
                }
                updateProgress()
                mContextsSb.append(mContextStr)
                mContextsSb.append(",")
                // The next alarm reply is awaited until bytes 2 and 3 are equal. Only then does
                // the chain move on to STEP_STAT.
                if (mByteArray!![2] == mByteArray!![3]) {
                    sendCmdMsg(BleCmd.STEP_STAT)
                }
            }
            BleCmd.STEP_STAT -> {
                updateProgress()
                mContextsSb.append(mContextStr)
                mContextsSb.append(",")
                sendCmdMsg(BleCmd.DAILY_USE)
            }
            BleCmd.DAILY_USE -> {
                updateProgress()
                mContextsSb.append(mContextStr)
                mContextsSb.append(",")
                sendCmdMsg(BleCmd.BIAS_ALARM)
            }
            BleCmd.BIAS_ALARM -> {
                updateProgress()
                mContextsSb.append(mContextStr)
                mContextsSb.append(",")
                sendCmdMsg(BleCmd.BOW_TD_ALARM)
            }
            BleCmd.BOW_TD_ALARM -> {
                updateProgress()
                mContextsSb.append(mContextStr)
                sendCmdMsg(BleCmd.FIRMWARE_VERSION)
            }
            BleCmd.FIRMWARE_VERSION -> {
                updateProgress()
                // Bytes 3, 4 and 5 are each converted by HexUtil.byte2int and joined with dots.
                // For example, 1, 2 and 10 give "1.2.10".
                mVersion = StringBuilder().append(HexUtil.byte2int(msg!![3])).append('.').append(HexUtil.byte2int(msg[4])).append('.').append(HexUtil.byte2int(msg[5])).toString()
                loadData(API.UPLOAD_DATA, false)
            }
            BleCmd.CLEAR_RECORD -> {
                setLoadingProgress(108)
            }
            BleCmd.CALIBRATION_BOW, BleCmd.CALIBRATION_BIAS -> {
                // Byte 3 decides the message. A value of 1 reports success, and any other value
                // reports failure.
                showToast("校准" + if (HexUtil.byte2int(msg!![3]) == 1) "成功" else "失败")
            }
            else -> {
                bus.post(BleRecEvent(mCurrentBleCmd!!, msg!!))
            }
        }
    }

    private var mCurrent = 0
    private var mTotal = 0
    /**
     * Progress is mCurrent out of mTotal as a whole percentage. For example, 3 of 8 gives 37.5,
     * which is shown as 37.
     */
    private fun updateProgress() {
        mCurrent += 1
        setLoadingProgress((mCurrent * 100.0 / mTotal).toInt())
    }

    private fun setFilletDetailInfo(data: FilletDetailInfo) {
        mTvLastUpdate.text = data.timeStr
        mTvBattery.text = "${data.electric}%"
        // The 90-second threshold is strict. 90 seconds still shows the good image, and 91 shows
        // the bad one. The same rule applies to the bias image.
        mImgBowHint.setImageResource(if (data.nearSeconds > 90) R.mipmap.td_bow_bad else R.mipmap.td_bow_good)
        mImgBiasHint.setImageResource(if (data.skewSeconds > 90) R.mipmap.td_bias_bad else R.mipmap.td_bias_good)
        // Minutes become hours before Arith.convert2Price formats them. For example, 90 minutes
        // gives 1.5.
        mTvTodayWear.text = Arith.convert2Price(data.todayUseMinutes / 60.0).toString()
        mTvBowAlarm.text = data.nearCount.toString()
        mTvBiasAlarm.text = data.skewCount.toString()
        mTvNotCorrect.text = data.noPassSeconds.toString()
        // These views show whole minutes and the remaining seconds. For example, 135 seconds shows
        // as 2 and 15.
        mTvBowMinute.text = (data.nearSeconds / 60).toString()
        mTvBowSec.text = (data.nearSeconds % 60).toString()
        mTvBiasMinute.text = (data.skewSeconds / 60).toString()
        mTvBiasSec.text = (data.skewSeconds % 60).toString()
    }

    private var mContextStr = ""
    /**
     * Filled by each record reply during a sync and cleared on the POWER_GET reply.
     */
    private var mContextsSb = StringBuilder()
    private var mInstructStr = ""

    /**
     * Remembers which request should run once a scan connects the device.
     */
    enum class ACTION {
        ACTION_SYNC,
        ACTION_CALIBRATE_BOW,
        ACTION_CALIBRATE_BIAS
    }

    private var mAction = ACTION.ACTION_SYNC

    override fun getLayoutResID() = R.layout.activity_device_td_detail
}
