/*
 * Hosts the configuration screen for the device matched by DeviceName.DEVICE_TD and swaps a
 * configuration fragment and a do-not-disturb fragment inside one frame. On start it reads the
 * "device" extra and adds the configuration fragment. If mBleManager reports that device
 * connected, it reads the configuration at once; otherwise it starts a search and reads later in
 * onDeviceConnectSuccess. Fragments talk to it only through the default EventBus: commands and
 * incoming bytes travel as BleSendEvent and BleMsgEvent, while the other events switch fragments,
 * dismiss the loading dialog or close the screen.
 */
package com.ralnenex.app.activity.td

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import androidx.fragment.app.Fragment

import com.ralnenex.app.R
import com.ralnenex.app.activity.BleBaseActivity
import com.ralnenex.app.constants.BleCmd
import com.ralnenex.app.constants.DeviceName
import com.ralnenex.app.fragment.NotDisturbFragment
import com.ralnenex.app.fragment.td.DeviceTDConfigFragment
import com.ralnenex.app.model.BleMsgEvent
import com.ralnenex.app.model.BleSendEvent
import com.ralnenex.app.model.DeviceConfigEvent
import com.ralnenex.app.model.DismissLoadingEvent
import com.ralnenex.app.model.ErrorFinishEvent
import com.ralnenex.app.model.NotDisturbEvent

import de.greenrobot.event.EventBus

class DeviceTDConfigActivity : BleBaseActivity() {

    /**
     * Holds whichever of the two fragments from initView is shown. switchContent and onBackPressed
     * compare against it by identity, so it must hold one of those exact instances.
     */
    private lateinit var mCurrentFragment: Fragment

    private lateinit var mDeviceTDConfigFragment: DeviceTDConfigFragment
    private lateinit var mNotDisturbFragment: NotDisturbFragment

    override fun getLayoutResID(): Int {
        return R.layout.activity_device_td_config
    }

    override fun init() {
        loadExtraData()

        initView()
        setListener()
    }

    private fun loadExtraData() {
        val extras = intent.extras
        if (extras != null) {
            mDevice = extras.getParcelable("device")
        }
    }

    private fun setListener() {

    }

    private fun initView() {
        mDeviceTDConfigFragment = DeviceTDConfigFragment()
        // Both fragments get the activity's intent extras as arguments, so they see the same
        // "device" entry that loadExtraData reads.
        mDeviceTDConfigFragment.setArguments(getIntent().getExtras())

        mNotDisturbFragment = NotDisturbFragment()
        mNotDisturbFragment.setArguments(getIntent().getExtras())

        // The config fragment is the only one added up front; the do-not-disturb fragment is added
        // lazily by switchContent on first use. Fragments restored in the frame after a recreation
        // (e.g. rotation) give way to them.
        supportFragmentManager.beginTransaction()
            .apply { supportFragmentManager.fragments.filter { it.id == R.id.device_td_config_content_frame }.forEach { remove(it) } }
            .add(R.id.device_td_config_content_frame, mDeviceTDConfigFragment).commit()
        mCurrentFragment = mDeviceTDConfigFragment

        initScanRule(DeviceName.DEVICE_TD.fuzzyName)
        // mDevice stays null when no extras were passed, and the safe call then hands null to
        // isConnected.
        if (mBleManager.isConnected(mDevice?.bleDress)) {
            readConfig()
        } else {
            searchBleDevice()
        }
    }

    /**
     * Hides the current fragment and shows the target, adding it to the frame on first use. A call
     * with the fragment that is already current does nothing. commitAllowingStateLoss lets the
     * switch go through even after state has been saved, where a plain commit would throw.
     */
    private fun switchContent(to: Fragment) {
        if (mCurrentFragment !== to) {
            val transaction = supportFragmentManager.beginTransaction()
            if (to.isAdded()) {
                transaction.hide(mCurrentFragment).show(to).commitAllowingStateLoss()
            } else {
                transaction.hide(mCurrentFragment).add(R.id.device_td_config_content_frame, to).commitAllowingStateLoss()
            }
            mCurrentFragment = to
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result other than RESULT_OK closes the screen, whatever the request code. On
        // RESULT_OK nothing further happens.
        if (Activity.RESULT_OK != resultCode) {
            finish()
            return
        }
    }

    override fun onDeviceConnectSuccess() {
        readConfig()
    }

    override fun onCancelRetryConnect() {
        finish()
    }

    private fun readConfig() {
        // The dialog stays up until a DismissLoadingEvent arrives on the bus.
        showLoadingDialog("读取配置")
        sendCmdMsg(BleCmd.MOTOR_VIBRATE_GET)
    }

    private fun sendCmdMsg(bleCmd: BleCmd) {
        EventBus.getDefault().post(BleSendEvent(bleCmd))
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
        switchContent(mDeviceTDConfigFragment)
    }

    fun onEventMainThread(event: NotDisturbEvent) {
        switchContent(mNotDisturbFragment)
    }

    /**
     * Back from the do-not-disturb fragment returns to the configuration fragment. Only back from
     * the configuration fragment leaves the activity.
     */
    override fun onBackPressed() {
        if (mCurrentFragment === mDeviceTDConfigFragment) {
            finish()
            return
        } else {
            switchContent(mDeviceTDConfigFragment)
        }
    }

    override fun receiveMsg(msg: ByteArray?) {
        // A null message fails the !! check with a NullPointerException instead of being posted.
        EventBus.getDefault().post(BleMsgEvent(msg!!))
    }

    fun onEventMainThread(event: DismissLoadingEvent) {
        dismissLoadingDialog()
    }

    fun onEventMainThread(event: ErrorFinishEvent) {
        finish()
    }
}
