/*
 * Runs the EV device configuration screen. It takes the device from the launching intent and shows
 * a configuration fragment. If the BLE link is already up it reads the configuration right away;
 * otherwise it scans and reads once connected. Commands go out and raw replies come back only as
 * EventBus events, so fragments talk to the device without a reference to this activity. Other
 * events switch between the configuration and do-not-disturb fragments, close the loading dialog
 * or finish the screen.
 */
package com.ralnenex.app.activity.ev

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.ralnenex.app.R
import com.ralnenex.app.activity.BleBaseActivity
import com.ralnenex.app.constants.BleCmd
import com.ralnenex.app.constants.DeviceName
import com.ralnenex.app.fragment.NotDisturbFragment
import com.ralnenex.app.fragment.ev.DeviceEVConfigFragment
import com.ralnenex.app.model.BleMsgEvent
import com.ralnenex.app.model.BleSendEvent
import com.ralnenex.app.model.DeviceConfigEvent
import com.ralnenex.app.model.DismissLoadingEvent
import com.ralnenex.app.model.ErrorFinishEvent
import com.ralnenex.app.model.NotDisturbEvent
import de.greenrobot.event.EventBus

class DeviceEVConfigActivity : BleBaseActivity() {

    /**
     * loadExtraData must run first because initView checks the connection using mDevice.
     */
    override fun init() {
        loadExtraData()
        initView()
        setListener()
    }

    private fun loadExtraData() {
        val bundle = intent.extras
        if (bundle != null) {
            mDevice = bundle.getParcelable("device")
        }
    }

    private fun initView() {
        mDeviceEVConfigFragment = DeviceEVConfigFragment()
        // Both fragments get the same extras, including the "device" entry read above.
        mDeviceEVConfigFragment.arguments = intent.extras

        mNotDisturbFragment = NotDisturbFragment()
        mNotDisturbFragment.arguments = intent.extras

        // Fragments restored in the frame after a recreation (e.g. rotation) give way to the new ones.
        supportFragmentManager.beginTransaction()
            .apply { supportFragmentManager.fragments.filter { it.id == R.id.device_ev_config_content_frame }.forEach { remove(it) } }
            .add(R.id.device_ev_config_content_frame, mDeviceEVConfigFragment)
            .commit()
        mCurrentFragment = mDeviceEVConfigFragment

        // The scan rule is set before any search so that only EV-named devices match.
        initScanRule(DeviceName.DEVICE_EV.fuzzyName)
        // When not connected, the read is deferred to onDeviceConnectSuccess after the scan
        // connects.
        if (mBleManager.isConnected(mDevice?.bleDress)) {
            readConfig()
        } else {
            searchBleDevice()
        }
    }

    override fun onCancelRetryConnect() {
        finish()
    }

    override fun onDeviceConnectSuccess() {
        readConfig()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any non-OK result closes this screen, whatever the requestCode.
        if (resultCode != Activity.RESULT_OK) {
            finish()
        }
    }

    /**
     * The dialog stays up until a DismissLoadingEvent arrives.
     */
    private fun readConfig() {
        showLoadingDialog("读取配置")
        sendCmdMsg(BleCmd.MOTOR_VIBRATE_GET)
    }

    private fun sendCmdMsg(bleCmd: BleCmd) {
        EventBus.getDefault().post(BleSendEvent(bleCmd))
    }

    private lateinit var mDeviceEVConfigFragment: DeviceEVConfigFragment
    private lateinit var mNotDisturbFragment: NotDisturbFragment
    private lateinit var mCurrentFragment: Fragment
    /**
     * Hiding the current fragment instead of replacing it keeps both fragments alive, so each
     * keeps its state across switches. The target is added on first use and only shown afterwards.
     * commitAllowingStateLoss lets a switch run even after the state has been saved.
     */
    private fun switchContent( to: Fragment?) {
        if (mCurrentFragment == null || to == null) {
            return
        }
        if (mCurrentFragment != to) {
            val transaction = supportFragmentManager.beginTransaction()
            if (!to.isAdded) {
                transaction.hide(mCurrentFragment).add(R.id.device_ev_config_content_frame, to)
                    .commitAllowingStateLoss()
            } else {
                transaction.hide(mCurrentFragment).show(to).commitAllowingStateLoss()
            }
            mCurrentFragment = to
        }
    }

    override fun receiveMsg(msg: ByteArray?) {
        // Replies are rebroadcast as raw bytes for subscribers to parse.
        EventBus.getDefault().post(BleMsgEvent(msg!!))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    fun onEventMainThread(event: DeviceConfigEvent) {
        switchContent(mDeviceEVConfigFragment)
    }

    fun onEventMainThread(event: NotDisturbEvent) {
        switchContent(mNotDisturbFragment)
    }

    fun onEventMainThread(event: ErrorFinishEvent) {
        finish()
    }

    fun onEventMainThread(event: DismissLoadingEvent) {
        dismissLoadingDialog()
    }

    override fun onBackPressed() {
        // Back from do-not-disturb returns to the configuration fragment; back from the
        // configuration fragment closes the screen.
        if (mCurrentFragment == mDeviceEVConfigFragment) {
            finish()
        } else {
            switchContent(mDeviceEVConfigFragment)
        }
    }

    override fun getLayoutResID(): Int {
        return R.layout.activity_device_ev_config
    }

    private fun setListener() {

    }

}
