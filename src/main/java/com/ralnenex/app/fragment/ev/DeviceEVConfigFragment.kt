/*
 * Drives the settings screen for one EV device, whose header comes from a Parcelable "device"
 * argument. Changes to the vibrate switch, the vibrate-mode and alert-distance radio groups and
 * the two sensitivity seek bars become BleCmd values, posted as BleSendEvent on the default
 * EventBus. Device replies come back as BleRecEvent to onEventMainThread, which updates the
 * controls. Each read reply requests the next reading, in the order vibrate state, vibrate mode,
 * distance, near sensitivity, then bias sensitivity, and the last one posts DismissLoadingEvent.
 * When a reply changes a control, that control's listener is removed first and restored
 * afterwards, so the update does not send a command back.
 */
package com.ralnenex.app.fragment.ev

import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.Switch
import android.widget.TextView
import com.ralnenex.app.R
import com.ralnenex.app.constants.BleCmd
import com.ralnenex.app.fragment.DataLoadFragment
import com.ralnenex.app.model.BleRecEvent
import com.ralnenex.app.model.BleSendEvent
import com.ralnenex.app.model.Device
import com.ralnenex.app.model.DismissLoadingEvent
import com.ralnenex.app.model.NotDisturbEvent
import com.ralnenex.app.view.indicatorseekbar.IndicatorSeekBar
import com.ralnenex.app.view.indicatorseekbar.OnSeekChangeListener
import com.ralnenex.app.view.indicatorseekbar.SeekParams
import com.ralnenex.common.util.L
import de.greenrobot.event.EventBus

/**
 * Serves as its own click, switch and radio-group listener, so the two onCheckedChanged overloads
 * are told apart by parameter type, not by a view check.
 */
class DeviceEVConfigFragment : DataLoadFragment(), View.OnClickListener, CompoundButton.OnCheckedChangeListener,
        RadioGroup.OnCheckedChangeListener {

    /**
     * Every lateinit view below is bound in initView; touching one before init has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mTvType: TextView
    private lateinit var mTvName: TextView
    private lateinit var mImgSensitivityFlag: ImageView
    private lateinit var mImgAlertDistanceFlag: ImageView
    private lateinit var mImgVibrateFlag: ImageView
    private lateinit var mLlVibrateContent: View
    private lateinit var mSwVibrate: Switch
    private lateinit var mRgVibrateMode: RadioGroup
    private lateinit var mIsbSensitivityBias: IndicatorSeekBar
    private lateinit var mIsbSensitivityNear: IndicatorSeekBar
    private lateinit var mRgAlertDistanceGear: RadioGroup

    private lateinit var imgCategory: ImageView
    private lateinit var mLlSensitivitySeekBar: View

    /**
     * Stays null when the arguments carry no "device" entry; the header is then left as the layout
     * sets it.
     */
    private var mDevice: Device? = null

    /**
     * Expand flags for the three collapsible sections; all start true, so the first tap on a
     * section header collapses it.
     */
    private var mVibrateExpand = true
    private var mAlertDistanceExpand = true
    private var mSensitivityExpand = true

    /**
     * In-flight flags for the two sensitivity bars: set when a SET command is sent and cleared
     * only by that bar's SET reply in onEventMainThread.
     */
    private var mSensitivityNearSet: Boolean = false
    private var mSensitivityBiasSet: Boolean = false

    /**
     * Order matters: initView reads mDevice, so loadExtraData must come first, and setListener
     * uses views that initView binds.
     */
    override fun init() {
        loadExtraData()
        initView()
        setListener()
    }

    private fun loadExtraData() {
        val bundle = arguments
        if (bundle != null) {
            mDevice = bundle.getParcelable("device")
        }
    }

    private fun initView() {
        imgCategory = findViewById(R.id.device_config_img_category)
        mTvType = findViewById(R.id.device_config_tv_type)
        mTvName = findViewById(R.id.device_config_tv_name)
        mImgVibrateFlag = findViewById(R.id.device_config_img_vibrate_flag)
        mLlVibrateContent = findViewById(R.id.device_config_ll_vibrate_content)
        mSwVibrate = findViewById(R.id.device_config_sw_vibrate)
        mRgVibrateMode = findViewById(R.id.device_config_rg_vibrate_mode)
        mImgAlertDistanceFlag = findViewById(R.id.device_config_img_alert_distance_flag)
        mRgAlertDistanceGear = findViewById(R.id.device_config_rg_alert_distance_gear)
        mImgSensitivityFlag = findViewById(R.id.device_config_img_sensitivity_flag)
        mLlSensitivitySeekBar = findViewById(R.id.device_config_ll_sensitivity_seek_bar)
        mIsbSensitivityNear = findViewById(R.id.device_config_isb_sensitivity_bow)
        mIsbSensitivityBias = findViewById(R.id.device_config_isb_sensitivity_bias)

        // Only the header is filled from the device; the setting controls are filled later from
        // BLE replies.
        if (mDevice != null) {
            imgCategory.setImageResource(R.mipmap.img_category_ev)
            mTvType.text = "EV"
            mTvName.text = mDevice!!.glassName
        }
    }

    private fun setListener() {
        // Each of these views sends its taps to onClick, which branches on the view id.
        val ids = intArrayOf(R.id.btn_back,
                R.id.device_config_ll_vibrate,
                R.id.device_config_ll_alert_distance,
                R.id.device_config_ll_not_disturb,
                R.id.device_config_ll_sensitivity)
        for (id in ids) {
            findViewById<View>(id).setOnClickListener(this)
        }
        mSwVibrate.setOnCheckedChangeListener(this)
        mRgVibrateMode.setOnCheckedChangeListener(this)
        mRgAlertDistanceGear.setOnCheckedChangeListener(this)

        mIsbSensitivityNear.setOnSeekChangeListener(mSensitivityNearSeekChangeListener)
        mIsbSensitivityBias.setOnSeekChangeListener(mSensitivityBiasSeekChangeListener)
    }

    /**
     * Toggling a section flips its flag, then sets the content visibility and the arrow icon from
     * the new value, so the flag and the view stay in step.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_back -> activity?.finish()

            R.id.device_config_ll_vibrate -> {
                mVibrateExpand = !mVibrateExpand
                mLlVibrateContent.visibility = if (mVibrateExpand) View.VISIBLE else View.GONE
                mImgVibrateFlag.setImageResource(if (mVibrateExpand) R.mipmap.ic_arrow_up else R.mipmap.ic_arrow_down)
            }

            R.id.device_config_ll_alert_distance -> {
                mAlertDistanceExpand = !mAlertDistanceExpand
                // The alert-distance section hides the radio group itself, while the vibrate
                // section hides a wrapper view, mLlVibrateContent.
                mRgAlertDistanceGear.visibility = if (mAlertDistanceExpand) View.VISIBLE else View.GONE
                mImgAlertDistanceFlag.setImageResource(if (mAlertDistanceExpand) R.mipmap.ic_arrow_up else R.mipmap.ic_arrow_down)
            }

            R.id.device_config_ll_not_disturb -> {
                // Only announces the request on the EventBus; this fragment does not handle
                // NotDisturbEvent.
                EventBus.getDefault().post(NotDisturbEvent())
            }

            R.id.device_config_ll_sensitivity -> {
                mSensitivityExpand = !mSensitivityExpand
                mLlSensitivitySeekBar.visibility = if (mSensitivityExpand) View.VISIBLE else View.GONE
                mImgSensitivityFlag.setImageResource(if (mSensitivityExpand) R.mipmap.ic_arrow_up else R.mipmap.ic_arrow_down)
            }
        }
    }

    /**
     * Only mSwVibrate registers this listener, so any call here means the user toggled vibration.
     * The reply (MOTOR_VIBRATE_SET_ON or _OFF) is what shows or hides the mode group.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        showCmdLoadingDialog()
        sendCmdMsg(if (isChecked) BleCmd.MOTOR_VIBRATE_SET_ON else BleCmd.MOTOR_VIBRATE_SET_OFF)
    }

    /**
     * The loading dialog is shown before the group and id are matched, so a checkedId that matches
     * no case shows the dialog but sends nothing.
     */
    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        showCmdLoadingDialog()
        if (group == mRgVibrateMode) {
            when (checkedId) {
                R.id.device_config_rb_vibrate_mode_1 -> sendCmdMsg(BleCmd.MOTOR_VIBRATE_SET_MODE_1)
                R.id.device_config_rb_vibrate_mode_2 -> sendCmdMsg(BleCmd.MOTOR_VIBRATE_SET_MODE_2)
                R.id.device_config_rb_vibrate_mode_3 -> sendCmdMsg(BleCmd.MOTOR_VIBRATE_SET_MODE_3)
            }
        } else if (group == mRgAlertDistanceGear) {
            when (checkedId) {
                R.id.device_config_rb_alert_distance_gear_1 -> sendCmdMsg(BleCmd.DISTANCE_SET_MODE_1)
                R.id.device_config_rb_alert_distance_gear_2 -> sendCmdMsg(BleCmd.DISTANCE_SET_MODE_2)
                R.id.device_config_rb_alert_distance_gear_3 -> sendCmdMsg(BleCmd.DISTANCE_SET_MODE_3)
                R.id.device_config_rb_alert_distance_gear_4 -> sendCmdMsg(BleCmd.DISTANCE_SET_MODE_4)
                R.id.device_config_rb_alert_distance_gear_s -> sendCmdMsg(BleCmd.DISTANCE_SET_MODE_S)
            }
        }
    }

    // Sends a command whenever the bar reaches one of its five stops, one at a time until the device answers
    private var mSensitivityNearSeekChangeListener: OnSeekChangeListener = object : OnSeekChangeListener {
        override fun onSeeking(seekParams: SeekParams?) {
            // Only exact multiples of 25 pass. For example, progress 30 is ignored and 50 sends
            // NEAR_MODE_3. The flag is set before the send, so further stops reached while waiting
            // are skipped.
            if (seekParams != null && seekParams.progress % 25 == 0 && !mSensitivityNearSet) {
                mSensitivityNearSet = true
                showCmdLoadingDialog()
                when (seekParams.progress) {
                    0 -> sendCmdMsg(BleCmd.SENSITIVITY_EV_SET_NEAR_MODE_1)
                    25 -> sendCmdMsg(BleCmd.SENSITIVITY_EV_SET_NEAR_MODE_2)
                    50 -> sendCmdMsg(BleCmd.SENSITIVITY_EV_SET_NEAR_MODE_3)
                    75 -> sendCmdMsg(BleCmd.SENSITIVITY_EV_SET_NEAR_MODE_4)
                    100 -> sendCmdMsg(BleCmd.SENSITIVITY_EV_SET_NEAR_MODE_5)
                }
            }
        }

        // Commands go out from onSeeking alone; touch start and stop do nothing.
        override fun onStartTrackingTouch(seekBar: IndicatorSeekBar?) {

        }

        override fun onStopTrackingTouch(seekBar: IndicatorSeekBar?) {

        }
    }

    /**
     * Works the same way as the near bar's listener, but it guards with mSensitivityBiasSet and
     * sends the BIAS commands.
     */
    private var mSensitivityBiasSeekChangeListener: OnSeekChangeListener = object : OnSeekChangeListener {
        override fun onSeeking(seekParams: SeekParams?) {
            if (seekParams != null && seekParams.progress % 25 == 0 && !mSensitivityBiasSet) {
                mSensitivityBiasSet = true
                showCmdLoadingDialog()
                when (seekParams.progress) {
                    0 -> sendCmdMsg(BleCmd.SENSITIVITY_EV_SET_BIAS_MODE_1)
                    25 -> sendCmdMsg(BleCmd.SENSITIVITY_EV_SET_BIAS_MODE_2)
                    50 -> sendCmdMsg(BleCmd.SENSITIVITY_EV_SET_BIAS_MODE_3)
                    75 -> sendCmdMsg(BleCmd.SENSITIVITY_EV_SET_BIAS_MODE_4)
                    100 -> sendCmdMsg(BleCmd.SENSITIVITY_EV_SET_BIAS_MODE_5)
                }
            }
        }

        override fun onStartTrackingTouch(seekBar: IndicatorSeekBar?) {

        }

        override fun onStopTrackingTouch(seekBar: IndicatorSeekBar?) {

        }
    }

    /**
     * Registering in onCreate and unregistering in onDestroy limits BleRecEvent delivery to the
     * fragment's lifetime. EventBus finds onEventMainThread by its name.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * The fragment never talks to BLE itself; it only posts the command for whatever EventBus
     * subscriber handles BleSendEvent.
     */
    private fun sendCmdMsg(bleCmd: BleCmd) {
        EventBus.getDefault().post(BleSendEvent(bleCmd))
    }

    override fun getLayoutResID(): Int {

        return R.layout.fragment_device_ev_config
    }

    /**
     * EventBus calls this on the main thread, so the views can be changed directly. Every branch
     * reads the payload from msg[3].
     */
    fun onEventMainThread(event: BleRecEvent) {
        val bleCmd = event.bleCmd
        val msg = event.msg

        when (bleCmd) {
            BleCmd.MOTOR_VIBRATE_GET -> {//振动状态
                // A byte 3 of 0x01 means on and 0x02 means off. Any other value leaves the switch
                // unchanged, but the mode is still requested next.
                if (msg[3] == 0x01.toByte()) {
                    L.d("\u9707\u52a8\u5f00")
                    // Setting isChecked with the listener attached would call onCheckedChanged and
                    // send a SET command back to the device.
                    mSwVibrate.setOnCheckedChangeListener(null)
                    mSwVibrate.isChecked = true
                    mSwVibrate.setOnCheckedChangeListener(this)
                    mRgVibrateMode.visibility = View.VISIBLE
                } else if (msg[3] == 0x02.toByte()) {
                    L.d("\u9707\u52a8\u5173")
                    mSwVibrate.setOnCheckedChangeListener(null)
                    mSwVibrate.isChecked = false
                    mSwVibrate.setOnCheckedChangeListener(this)
                    mRgVibrateMode.visibility = View.GONE
                }
                // Continues the read chain whatever state was reported.
                sendCmdMsg(BleCmd.MOTOR_VIBRATE_MODE_GET)
            }
            BleCmd.MOTOR_VIBRATE_MODE_GET -> {
                mRgVibrateMode.setOnCheckedChangeListener(null)
                when {
                    // The reply's byte 3 is matched against byte 3 of each SET command for the
                    // same setting. With no match, the group keeps its current selection. check()
                    // would notify the group's listener, hence the detach on the line above.
                    msg[3] == BleCmd.MOTOR_VIBRATE_SET_MODE_1.byteArray[3] -> mRgVibrateMode.check(R.id.device_config_rb_vibrate_mode_1)
                    msg[3] == BleCmd.MOTOR_VIBRATE_SET_MODE_2.byteArray[3] -> mRgVibrateMode.check(R.id.device_config_rb_vibrate_mode_2)
                    msg[3] == BleCmd.MOTOR_VIBRATE_SET_MODE_3.byteArray[3] -> mRgVibrateMode.check(R.id.device_config_rb_vibrate_mode_3)
                }
                mRgVibrateMode.setOnCheckedChangeListener(this)
                sendCmdMsg(BleCmd.DISTANCE_GET)
            }
            BleCmd.DISTANCE_GET -> {
                mRgAlertDistanceGear.setOnCheckedChangeListener(null)
                when {
                    // Gear S is tested first. Only the first match among these is checked.
                    msg[3] == BleCmd.DISTANCE_SET_MODE_S.byteArray[3] -> mRgAlertDistanceGear.check(R.id.device_config_rb_alert_distance_gear_s)
                    msg[3] == BleCmd.DISTANCE_SET_MODE_1.byteArray[3] -> mRgAlertDistanceGear.check(R.id.device_config_rb_alert_distance_gear_1)
                    msg[3] == BleCmd.DISTANCE_SET_MODE_2.byteArray[3] -> mRgAlertDistanceGear.check(R.id.device_config_rb_alert_distance_gear_2)
                    msg[3] == BleCmd.DISTANCE_SET_MODE_3.byteArray[3] -> mRgAlertDistanceGear.check(R.id.device_config_rb_alert_distance_gear_3)
                    msg[3] == BleCmd.DISTANCE_SET_MODE_4.byteArray[3] -> mRgAlertDistanceGear.check(R.id.device_config_rb_alert_distance_gear_4)
                }
                mRgAlertDistanceGear.setOnCheckedChangeListener(this)
                sendCmdMsg(BleCmd.SENSITIVITY_EV_GET_NEAR)
            }
            BleCmd.SENSITIVITY_EV_GET_NEAR -> {
                // The listener is detached so that, if setProgress reports a seek, the update
                // cannot send a SET command or set the in-flight flag.
                mIsbSensitivityNear.setOnSeekChangeListener(null)
                when {
                    // Each mode maps to one bar stop: mode 1 to 0, through mode 5 to 100.
                    msg[3] == BleCmd.SENSITIVITY_EV_SET_NEAR_MODE_1.byteArray[3] -> mIsbSensitivityNear.setProgress(0f)
                    msg[3] == BleCmd.SENSITIVITY_EV_SET_NEAR_MODE_2.byteArray[3] -> mIsbSensitivityNear.setProgress(25f)
                    msg[3] == BleCmd.SENSITIVITY_EV_SET_NEAR_MODE_3.byteArray[3] -> mIsbSensitivityNear.setProgress(50f)
                    msg[3] == BleCmd.SENSITIVITY_EV_SET_NEAR_MODE_4.byteArray[3] -> mIsbSensitivityNear.setProgress(75f)
                    msg[3] == BleCmd.SENSITIVITY_EV_SET_NEAR_MODE_5.byteArray[3] -> mIsbSensitivityNear.setProgress(100f)
                }
                mIsbSensitivityNear.setOnSeekChangeListener(mSensitivityNearSeekChangeListener)
                sendCmdMsg(BleCmd.SENSITIVITY_EV_GET_BIAS)
            }
            BleCmd.SENSITIVITY_EV_GET_BIAS -> {
                mIsbSensitivityBias.setOnSeekChangeListener(null)
                when {
                    msg[3] == BleCmd.SENSITIVITY_EV_SET_BIAS_MODE_1.byteArray[3] -> mIsbSensitivityBias.setProgress(0f)
                    msg[3] == BleCmd.SENSITIVITY_EV_SET_BIAS_MODE_2.byteArray[3] -> mIsbSensitivityBias.setProgress(25f)
                    msg[3] == BleCmd.SENSITIVITY_EV_SET_BIAS_MODE_3.byteArray[3] -> mIsbSensitivityBias.setProgress(50f)
                    msg[3] == BleCmd.SENSITIVITY_EV_SET_BIAS_MODE_4.byteArray[3] -> mIsbSensitivityBias.setProgress(75f)
                    msg[3] == BleCmd.SENSITIVITY_EV_SET_BIAS_MODE_5.byteArray[3] -> mIsbSensitivityBias.setProgress(100f)
                }
                mIsbSensitivityBias.setOnSeekChangeListener(mSensitivityBiasSeekChangeListener)
                // The bias reading is the last in the chain, so the screen-level loading indicator
                // is released here.
                EventBus.getDefault().post(DismissLoadingEvent())
            }
            // Replies to the switch's SET commands show or hide the mode group, so the group
            // follows the device's answer, not the tap.
            BleCmd.MOTOR_VIBRATE_SET_ON -> mRgVibrateMode.visibility = View.VISIBLE
            BleCmd.MOTOR_VIBRATE_SET_OFF -> mRgVibrateMode.visibility = View.GONE

            // A set reply clears the in-flight flag and lets the next stop on that bar send again;
            // a stop the bar reached meanwhile is sent now (mode k is the stop at 25 * (k - 1)), so
            // the unit ends on the bar's level. If no reply comes, the flag stays true and that bar
            // sends nothing more.
            BleCmd.SENSITIVITY_EV_SET_NEAR_MODE_1,
            BleCmd.SENSITIVITY_EV_SET_NEAR_MODE_2,
            BleCmd.SENSITIVITY_EV_SET_NEAR_MODE_3,
            BleCmd.SENSITIVITY_EV_SET_NEAR_MODE_4,
            BleCmd.SENSITIVITY_EV_SET_NEAR_MODE_5 -> {
                // Clearing the flag before the check lets the onSeeking call below pass its guard.
                mSensitivityNearSet = false
                // Byte 3 minus 1, times 25, gives the stop just confirmed. For example, byte 3 = 2
                // gives (2 - 1) * 25 = 25. If the bar now reads 75, onSeeking(75) sends
                // NEAR_MODE_4.
                if (mIsbSensitivityNear.progress != (bleCmd.byteArray[3] - 1) * 25)
                    // The forwarded progress goes through onSeeking's multiple-of-25 test, so a
                    // bar left between stops, such as 60, sends nothing and leaves the flag false.
                    mSensitivityNearSeekChangeListener.onSeeking(SeekParams().apply { progress = mIsbSensitivityNear.progress })
            }

            BleCmd.SENSITIVITY_EV_SET_BIAS_MODE_1,
            BleCmd.SENSITIVITY_EV_SET_BIAS_MODE_2,
            BleCmd.SENSITIVITY_EV_SET_BIAS_MODE_3,
            BleCmd.SENSITIVITY_EV_SET_BIAS_MODE_4,
            BleCmd.SENSITIVITY_EV_SET_BIAS_MODE_5 -> {
                mSensitivityBiasSet = false
                if (mIsbSensitivityBias.progress != (bleCmd.byteArray[3] - 1) * 25)
                    // Same catch-up as the near bar: the bias bar's current stop is sent if it
                    // differs from the one just confirmed.
                    mSensitivityBiasSeekChangeListener.onSeeking(SeekParams().apply { progress = mIsbSensitivityBias.progress })
            }
            else -> {}
        }
        // Runs for every BleRecEvent, including commands this screen ignores, so any reply closes
        // the command dialog.
        dismissCmdLoadingDialog()
    }
}
