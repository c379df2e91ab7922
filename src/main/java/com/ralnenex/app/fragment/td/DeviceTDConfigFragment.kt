/*
 * A configuration screen for one TD device, covering the vibration switch, the vibration mode and
 * two sensitivity sliders (bow and bias). Each user change becomes a BleCmd, which is wrapped in a
 * BleSendEvent and posted on EventBus. Device replies come back as BleRecEvent to
 * onEventMainThread. A MOTOR_VIBRATE_GET reply starts a query chain: mode, then bow, then bias,
 * and the bias reply ends it with a DismissLoadingEvent. While a reply is written into a widget,
 * that widget's listener is detached, so the update does not send a set command back to the
 * device.
 */
package com.ralnenex.app.fragment.td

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
 * The fragment is its own listener for clicks, the vibration Switch and the vibration mode
 * RadioGroup, so onClick and both onCheckedChanged overloads must dispatch on the view, id or
 * group.
 */
class DeviceTDConfigFragment : DataLoadFragment(), View.OnClickListener,
    CompoundButton.OnCheckedChangeListener,
    RadioGroup.OnCheckedChangeListener {

    //region 变量
    private lateinit var mTvName: TextView
    private lateinit var mTvType: TextView

    private lateinit var mImgVibrateFlag: ImageView                         //振动展开图标
    private lateinit var mLlVibrateContent: View                            //振动内容
    private lateinit var mSwVibrate: Switch                                 //振动开关
    private lateinit var mRgVibrateMode: RadioGroup                         //振动模式
    private lateinit var mImgSensitivityFlag: ImageView                     //灵敏度展开图标
    private lateinit var mLlSensitivitySeekBar: View                        //灵敏度调节容器
    private lateinit var mIsbSensitivityBow: IndicatorSeekBar               //弓形灵敏度
    private lateinit var mIsbSensitivityBias: IndicatorSeekBar              //偏差灵敏度

    /**
     * Stays null when no "device" argument is supplied; only glassName is read from it.
     */
    private var mDevice: Device? = null                             //设备

    /**
     * Both flags start true, so the code treats both sections as expanded, and the first tap on a
     * header collapses it.
     */
    private var mVibrateExpand = true                                       //振动展开
    private var mSensitivityExpand = true                                   //灵敏度展开

    private lateinit var imgCategory: ImageView

    //endregion

    override fun getLayoutResID(): Int {
        return R.layout.fragment_device_td_config
    }

    /**
     * loadExtraData must run before initView, which reads mDevice to fill the header. setListener
     * must run after initView, because it uses the lateinit views, which would throw if accessed
     * while still unassigned.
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
        mImgSensitivityFlag = findViewById(R.id.device_config_img_sensitivity_flag)
        mLlSensitivitySeekBar = findViewById(R.id.device_config_ll_sensitivity_seek_bar)
        mIsbSensitivityBow = findViewById(R.id.device_config_isb_sensitivity_bow)
        mIsbSensitivityBias = findViewById(R.id.device_config_isb_sensitivity_bias)

        // Without a device, the header icon, type and name are left as the layout defines them.
        if (mDevice != null) {
            imgCategory.setImageResource(R.mipmap.img_category_td)
            mTvType.text = "TD"
            mTvName.text = mDevice?.glassName
        }
    }

    private fun setListener() {
        intArrayOf(
            R.id.btn_back,
            R.id.device_config_ll_vibrate,
            R.id.device_config_ll_not_disturb,
            R.id.device_config_ll_sensitivity
        ).forEach {
            // The not-disturb row has no expand state here; it only posts a NotDisturbEvent.
            findViewById<View>(it).setOnClickListener(this)
        }

        mSwVibrate.setOnCheckedChangeListener(this)
        mRgVibrateMode.setOnCheckedChangeListener(this)

        mIsbSensitivityBow.setOnSeekChangeListener(mSensitivityBowSeekChangeListener)
        mIsbSensitivityBias.setOnSeekChangeListener(mSensitivityBiasSeekChangeListener)
    }

    /**[IndicatorSeekBar.setOnSeekChangeListener]灵敏度-弓形*/
    private val mSensitivityBowSeekChangeListener: OnSeekChangeListener = object : OnSeekChangeListener {
        override fun onSeeking(seekParams: SeekParams?) {
            if (seekParams?.fromUser == true) {
                // onSeeking fires for every intermediate value, but only the step values get a
                // dialog and a command. For example, dragging through 30 sends nothing, while
                // landing on 50 shows the dialog and sends BOW_MODE_3.
                if (seekParams.progress % 25 == 0) showCmdLoadingDialog()
                when (seekParams.progress) {
                    // The five slider steps 0, 25, 50, 75 and 100 map in order to BOW_MODE_1
                    // through BOW_MODE_5. onEventMainThread uses the same mapping in reverse when
                    // the device reports its setting.
                    0 -> sendCmdMsg(BleCmd.SENSITIVITY_TD_SET_BOW_MODE_1)
                    25 -> sendCmdMsg(BleCmd.SENSITIVITY_TD_SET_BOW_MODE_2)
                    50 -> sendCmdMsg(BleCmd.SENSITIVITY_TD_SET_BOW_MODE_3)
                    75 -> sendCmdMsg(BleCmd.SENSITIVITY_TD_SET_BOW_MODE_4)
                    100 -> sendCmdMsg(BleCmd.SENSITIVITY_TD_SET_BOW_MODE_5)
                }
            }
        }

        override fun onStartTrackingTouch(seekBar: IndicatorSeekBar?) {}

        override fun onStopTrackingTouch(seekBar: IndicatorSeekBar?) {}
    }

    /**[IndicatorSeekBar.setOnSeekChangeListener]灵敏度-偏差*/
    private val mSensitivityBiasSeekChangeListener: OnSeekChangeListener = object : OnSeekChangeListener {
        override fun onSeeking(seekParams: SeekParams?) {
            if (seekParams?.fromUser == true) {
                // Same step rule as the bow slider, mapped to the BIAS_MODE commands.
                if (seekParams.progress % 25 == 0) showCmdLoadingDialog()
                when (seekParams.progress) {
                    0 -> sendCmdMsg(BleCmd.SENSITIVITY_TD_SET_BIAS_MODE_1)
                    25 -> sendCmdMsg(BleCmd.SENSITIVITY_TD_SET_BIAS_MODE_2)
                    50 -> sendCmdMsg(BleCmd.SENSITIVITY_TD_SET_BIAS_MODE_3)
                    75 -> sendCmdMsg(BleCmd.SENSITIVITY_TD_SET_BIAS_MODE_4)
                    100 -> sendCmdMsg(BleCmd.SENSITIVITY_TD_SET_BIAS_MODE_5)
                }
            }
        }

        override fun onStartTrackingTouch(seekBar: IndicatorSeekBar?) {}

        override fun onStopTrackingTouch(seekBar: IndicatorSeekBar?) {}
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_back -> {
                activity?.finish()
            }
            R.id.device_config_ll_vibrate -> {
                // Tapping a header toggles its flag, then sets the content visibility and swaps
                // the arrow icon: up when expanded, down when collapsed.
                mVibrateExpand = !mVibrateExpand
                mLlVibrateContent.visibility = if (mVibrateExpand) View.VISIBLE else View.GONE
                mImgVibrateFlag.setImageResource(if (mVibrateExpand) R.mipmap.ic_arrow_up else R.mipmap.ic_arrow_down)
            }
            R.id.device_config_ll_not_disturb -> {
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
     * Only the command is sent here. The mode group's visibility changes later, when the device's
     * SET_ON or SET_OFF reply reaches onEventMainThread.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        showCmdLoadingDialog()
        sendCmdMsg(if (isChecked) BleCmd.MOTOR_VIBRATE_SET_ON else BleCmd.MOTOR_VIBRATE_SET_OFF)
    }

    /**
     * In this file only mRgVibrateMode gets this listener. The loading dialog is shown before the
     * id is matched.
     */
    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        showCmdLoadingDialog()
        when (group) {
            mRgVibrateMode -> when (checkedId) {
                R.id.device_config_rb_vibrate_mode_1 -> sendCmdMsg(BleCmd.MOTOR_VIBRATE_SET_MODE_1)
                R.id.device_config_rb_vibrate_mode_2 -> sendCmdMsg(BleCmd.MOTOR_VIBRATE_SET_MODE_2)
                R.id.device_config_rb_vibrate_mode_3 -> sendCmdMsg(BleCmd.MOTOR_VIBRATE_SET_MODE_3)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registration here is paired with unregistration in onDestroy, so BleRecEvent replies are
        // delivered for the fragment's whole lifetime. The de.greenrobot EventBus finds
        // onEventMainThread by its name and calls it on the main thread.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Only posts the event; the BLE write itself is done by whatever subscribes to BleSendEvent.
     */
    private fun sendCmdMsg(bleCmd: BleCmd) {
        EventBus.getDefault().post(BleSendEvent(bleCmd))
    }

    /**
     * Every reply is applied to the widgets and then closes the command loading dialog at the end.
     * Byte 3 of msg carries the value for each query reply.
     */
    fun onEventMainThread(event: BleRecEvent) {
        val bleCmd = event.bleCmd
        val msg = event.msg

        when (bleCmd) {

            /**振动开关返回*/
            BleCmd.MOTOR_VIBRATE_GET -> {
                // 1 means on and 2 means off. Any other value leaves the switch as it is, but the
                // mode query is still sent.
                if (msg[3].toInt() == 1) {
                    L.d("震动开")
                    // Setting isChecked with the listener attached would call onCheckedChanged,
                    // which would show the dialog and send a SET_ON or SET_OFF command for a state
                    // the device already has.
                    mSwVibrate.setOnCheckedChangeListener(null)
                    mSwVibrate.isChecked = true
                    mSwVibrate.setOnCheckedChangeListener(this)
                    mRgVibrateMode.visibility = View.VISIBLE
                } else if (msg[3].toInt() == 2) {
                    L.d("震动关")
                    mSwVibrate.setOnCheckedChangeListener(null)
                    mSwVibrate.isChecked = false
                    mSwVibrate.setOnCheckedChangeListener(this)
                    mRgVibrateMode.visibility = View.GONE
                }

                // Second link of the query chain, started by the status reply.
                sendCmdMsg(BleCmd.MOTOR_VIBRATE_MODE_GET)//查询震动模式
            }
            /**振动模式返回*/
            BleCmd.MOTOR_VIBRATE_MODE_GET -> {
                // RadioGroup.check notifies the group's listener, so the listener is detached
                // around it for the same reason as the switch.
                mRgVibrateMode.setOnCheckedChangeListener(null)
                when (msg[3]) {
                    // The reply byte is compared with byte 3 of each SET_MODE command, so a
                    // reported mode matches the value that selects it. An unmatched byte leaves
                    // the current selection.
                    BleCmd.MOTOR_VIBRATE_SET_MODE_1.byteArray[3] -> {
                        mRgVibrateMode.check(R.id.device_config_rb_vibrate_mode_1)
                    }
                    BleCmd.MOTOR_VIBRATE_SET_MODE_2.byteArray[3] -> {
                        mRgVibrateMode.check(R.id.device_config_rb_vibrate_mode_2)
                    }
                    BleCmd.MOTOR_VIBRATE_SET_MODE_3.byteArray[3] -> {
                        mRgVibrateMode.check(R.id.device_config_rb_vibrate_mode_3)
                    }
                }
                mRgVibrateMode.setOnCheckedChangeListener(this)

                sendCmdMsg(BleCmd.SENSITIVITY_TD_GET_BOW)//查询灵敏度-弓形
            }
            /**灵敏度-弓形返回*/
            BleCmd.SENSITIVITY_TD_GET_BOW -> {
                // Detached so that setProgress does not pass through the seek listener and send a
                // BOW_MODE command.
                mIsbSensitivityBow.setOnSeekChangeListener(null)
                when (msg[3]) {
                    BleCmd.SENSITIVITY_TD_SET_BOW_MODE_1.byteArray[3] -> {
                        // Same step mapping as the slider listener, in reverse. For example, a
                        // reply byte equal to BOW_MODE_3's byte 3 puts the slider at 50.
                        mIsbSensitivityBow.setProgress(0f)
                    }
                    BleCmd.SENSITIVITY_TD_SET_BOW_MODE_2.byteArray[3] -> {
                        mIsbSensitivityBow.setProgress(25f)
                    }
                    BleCmd.SENSITIVITY_TD_SET_BOW_MODE_3.byteArray[3] -> {
                        mIsbSensitivityBow.setProgress(50f)
                    }
                    BleCmd.SENSITIVITY_TD_SET_BOW_MODE_4.byteArray[3] -> {
                        mIsbSensitivityBow.setProgress(75f)
                    }
                    BleCmd.SENSITIVITY_TD_SET_BOW_MODE_5.byteArray[3] -> {
                        mIsbSensitivityBow.setProgress(100f)
                    }
                }
                mIsbSensitivityBow.setOnSeekChangeListener(mSensitivityBowSeekChangeListener)

                // Third link: the bias query follows the bow reply.
                sendCmdMsg(BleCmd.SENSITIVITY_TD_GET_BIAS)//查询灵敏度-偏差
            }
            /**灵敏度-偏差返回*/
            BleCmd.SENSITIVITY_TD_GET_BIAS -> {
                // Same detach, set and reattach pattern as the bow slider.
                mIsbSensitivityBias.setOnSeekChangeListener(null)
                when (msg[3]) {
                    BleCmd.SENSITIVITY_TD_SET_BIAS_MODE_1.byteArray[3] -> {
                        mIsbSensitivityBias.setProgress(0f)
                    }
                    BleCmd.SENSITIVITY_TD_SET_BIAS_MODE_2.byteArray[3] -> {
                        mIsbSensitivityBias.setProgress(25f)
                    }
                    BleCmd.SENSITIVITY_TD_SET_BIAS_MODE_3.byteArray[3] -> {
                        mIsbSensitivityBias.setProgress(50f)
                    }
                    BleCmd.SENSITIVITY_TD_SET_BIAS_MODE_4.byteArray[3] -> {
                        mIsbSensitivityBias.setProgress(75f)
                    }
                    BleCmd.SENSITIVITY_TD_SET_BIAS_MODE_5.byteArray[3] -> {
                        mIsbSensitivityBias.setProgress(100f)
                    }
                }
                mIsbSensitivityBias.setOnSeekChangeListener(mSensitivityBiasSeekChangeListener)
                // End of the query chain. The DismissLoadingEvent is posted for other subscribers,
                // besides the local dismiss below.
                EventBus.getDefault().post(DismissLoadingEvent())
            }
            /**振动开关开*/
            BleCmd.MOTOR_VIBRATE_SET_ON -> {
                // The mode group is shown or hidden here, once the device has acknowledged the
                // switch change.
                mRgVibrateMode.visibility = View.VISIBLE
            }
            /**振动开关关*/
            BleCmd.MOTOR_VIBRATE_SET_OFF -> {
                mRgVibrateMode.visibility = View.GONE
            }
            else -> {
            }
        }
        // Runs for every BleRecEvent, matched or not, so any reply closes the dialog opened by the
        // send paths above.
        dismissCmdLoadingDialog()
    }
}
