/*
 * Runs one Bluetooth LE device session for a screen: searchBleDevice asks for Bluetooth and
 * location permissions, makes sure Bluetooth and location service are on, scans, and picks the
 * result whose address equals mDevice.bleDress. The match is connected, notifications are enabled
 * on a fixed service and characteristic, and then the onDeviceConnectSuccess hook runs; each later
 * notification reaches receiveMsg on the UI thread. Commands go out through writeCmd to the same
 * characteristic. initScanRule and mDevice must be set before a search, since the scan filter and
 * the address match depend on them, and mIsTerminate keeps callbacks from showing dialogs once the
 * page is destroyed.
 */
package com.ralnenex.app.activity

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.content.Intent
import android.os.Handler
import android.provider.Settings
import android.view.Gravity
import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleGattCallback
import com.clj.fastble.callback.BleNotifyCallback
import com.clj.fastble.callback.BleScanCallback
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import com.clj.fastble.scan.BleScanRuleConfig
import com.tbruyelle.rxpermissions.RxPermissions
import com.ralnenex.app.F
import com.ralnenex.app.constants.BleCmd
import com.ralnenex.app.constants.RequestCode
import com.ralnenex.app.dialog.BleSearchDialog
import com.ralnenex.app.model.Device
import com.ralnenex.app.model.ErrorFinishEvent
import com.ralnenex.app.util.HexUtil
import com.ralnenex.app.util.LocationUtil
import com.ralnenex.common.dialog.OnHintListener
import com.ralnenex.common.dialog.OnNewClickListener
import com.ralnenex.common.util.L
import de.greenrobot.event.EventBus

/**
 * Subclasses supply the device and override onDeviceConnectSuccess, receiveMsg and
 * onCancelRetryConnect; the base class owns scanning, connecting, notifications and writes.
 */
abstract class BleBaseActivity : DataLoadActivity() {

    private var mBleSearchDialog: BleSearchDialog? = null
    private var mIsTerminate: Boolean = false//标记页面是否已经销毁
    /**
     * Set when onScanning or onScanFinished sees the target address, so onScanFinished neither
     * connects a second time nor shows the not-found dialog; cleared again at the end of each
     * scan.
     */
    private var mExist: Boolean = false//标记当前设备是否存在
    /**
     * Taken from BleManager.getInstance() and used for every scan, connect, notify and write here.
     */
    protected var mBleManager: BleManager = BleManager.getInstance()
    /**
     * The device that connect, notify and write target; filled from a scan result or, in
     * writeBleCmd, from the manager's connected devices.
     */
    protected var mBleDevice: BleDevice? = null
    /**
     * Its bleDress is compared with each scanned device address to choose the target.
     */
    protected var mDevice: Device? = null

    /**
     * Only devices advertising deviceName are reported, and the scan stops after 18 * 1000 = 18000
     * ms. Call before searchBleDevice.
     */
    protected fun initScanRule(deviceName: String) {
        val scanRuleConfig = BleScanRuleConfig.Builder()
                .setDeviceName(true, deviceName)         // 只扫描指定广播名的设备
                .setAutoConnect(false)      // 连接时的autoConnect参数
                .setScanTimeOut(18 * 1000)             // 扫描超时时间
                .build()

        mBleManager.initScanRule(scanRuleConfig)
    }

    protected fun searchBleDevice() {
        // All four permissions must be granted together; a single refusal yields false and shows
        // the hint instead of scanning.
        RxPermissions(this).request(
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION)
                .subscribe { granted ->
                    if (granted) {
                        initBle()
                    } else {
                        showNewHintDialog("请到设置中打开相应的权限")
                    }
                }
    }

    /**
     * Checks in order: LE support, Bluetooth on, location service on. A failed step either shows a
     * hint or opens the screen that turns it on, and that screen's result comes back through
     * onActivityResult.
     */
    private fun initBle() {
        if (!mBleManager.isSupportBle) {
            showNewHintDialog("该设备不支持低功耗蓝牙")
        } else if (mBleManager.isBlueEnable) {
            if (LocationUtil.isLocServiceEnable(this)) {
                scanBleDevice()
            } else {
                showOpenLocServiceDialog()
            }
        } else {
            startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
                    RequestCode.ACTION_REQUEST_BT_ENABLE)
        }
    }

    private fun showOpenLocServiceDialog() {
        showNewAlertsDialog("需要开启定位服务", "否", "立即设置", object : OnNewClickListener {
            override fun onLeftClick() {

            }

            override fun onRightClick() {
                startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                        RequestCode.REQUEST_CODE_GPS)
            }
        })
    }

    /**
     * Both system screens lead back here and rerun initBle, so the checks repeat until they pass
     * or the user stops.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Enabling Bluetooth only counts when the user accepted the request.
        if (resultCode == RESULT_OK && requestCode == RequestCode.ACTION_REQUEST_BT_ENABLE) {
            initBle()
        }

        // Any return from location settings reruns the checks, whatever the result code; if
        // location is still off, the dialog appears again.
        if (requestCode == RequestCode.REQUEST_CODE_GPS) {
            initBle()
        }
    }

    private fun scanBleDevice() {
        mBleManager.scan(object : BleScanCallback() {

            override fun onScanning(bleDevice: BleDevice?) {
                // A unit found after the page is destroyed starts no connection.
                if (bleDevice != null && !mIsTerminate) {
                    // Matches by address, not by name; the name was already filtered by the scan
                    // rule.
                    if (bleDevice.device?.address == mDevice?.bleDress) {
                        mExist = true
                        mBleDevice = bleDevice
                        dismissBleSearchDialog()
                        // Stops scanning before connecting so the scan does not run alongside the
                        // connection.
                        mBleManager.cancelScan()

                        L.d("onScanning")
                        connectBleDevice()
                    }
                }
            }

            override fun onScanStarted(success: Boolean) {
                // A scan that could not start never finishes, so the user is offered another search.
                if (success) showBleSearchDialog() else showNoDeviceFoundDialog()
            }

            // Falls back to searching the final result list when onScanning did not already find
            // the target.
            override fun onScanFinished(scanResultList: List<BleDevice>?) {
                // After destruction nothing is shown or connected.
                if (mIsTerminate) {
                    return
                }
                dismissBleSearchDialog()
                if (scanResultList == null || scanResultList.isEmpty()) {
                    mExist = false
                } else {
                    if (!mExist) {
                        for (device in scanResultList) {
                            if (device != null && device.device?.address == mDevice?.bleDress) {
                                mExist = true
                                mBleDevice = device

                                L.d("onScanFinished")
                                connectBleDevice()
                                break
                            }
                        }
                    }
                }
                // Example: a scan that ends with a list lacking the address leaves mExist false,
                // so the retry dialog appears.
                if (!mExist) showNoDeviceFoundDialog()

                // Reset so the next scan, such as one from the retry dialog, starts without a
                // stale match.
                mExist = false
            }
        })
    }

    /**
     * Choosing yes starts a fresh scan with the same rule; choosing no only closes the dialog.
     */
    private fun showNoDeviceFoundDialog() {
        showNewAlertsDialog("未搜索到设备，是否再次搜索？", "否", "是", object : OnNewClickListener {
            override fun onLeftClick() {

            }

            override fun onRightClick() {
                scanBleDevice()
            }
        })
    }

    private fun connectBleDevice() {
        mBleManager.connect(mBleDevice, object : BleGattCallback() {
            override fun onStartConnect() {
                showLoadingDialog("正在连接")
            }

            // Failure goes through showRetryConnectHint, which does nothing after destruction.
            override fun onConnectFail(bleDevice: BleDevice?, exception: BleException?) {
                L.d("---onConnectFail")
                dismissLoadingDialog()
                showRetryConnectHint()
            }

            // Connecting alone does not reach onDeviceConnectSuccess; that waits until
            // notifications are enabled.
            override fun onConnectSuccess(bleDevice: BleDevice?, gatt: BluetoothGatt?, status: Int) {
                L.d("---onConnectSuccess")
                dismissLoadingDialog()
                enableNotify()
            }

            override fun onDisConnected(isActiveDisConnected: Boolean, device: BleDevice?, gatt: BluetoothGatt?, status: Int) {
                L.d("---onDisConnected")
                // The gatt is closed here; no reconnect is attempted.
                gatt?.close()
            }
        })
    }

    /**
     * Yes reconnects to the same mBleDevice without scanning again; no hands control to
     * onCancelRetryConnect.
     */
    private fun showRetryConnectDialog() {
        showNewAlertsDialog("连接异常，是否重新连接？", "否", "是", object : OnNewClickListener {
            override fun onLeftClick() {
                onCancelRetryConnect()
            }

            override fun onRightClick() {
                connectBleDevice()
            }
        })
    }

    /**
     * Shown for write failures; acknowledging it posts ErrorFinishEvent on EventBus for
     * subscribers to handle.
     */
    private fun showSendCmdFailDialog() {
        if (!mIsTerminate) {
            dismissLoadingDialog()
            showNewHintDialog("哎呀，出现了点问题，请退出重试！", object : OnHintListener {
                override fun onHint() {
                    EventBus.getDefault().post(ErrorFinishEvent())
                }
            })
        }
    }

    private fun showRetryConnectHint() {
        if (!mIsTerminate) {
            dismissLoadingDialog()
            showRetryConnectDialog()
        }
    }

    /**
     * Subscribes to the same service and characteristic UUIDs that writeBleCmd writes to.
     */
    private fun enableNotify() {
        mBleManager.notify(mBleDevice, "0000FFF0-0000-1000-8000-00805F9B34FB", "0000FFF6-0000-1000-8000-00805F9B34FB",
                object : BleNotifyCallback() {
                    override fun onNotifySuccess() {
                        L.d("onNotifySuccess")
                        dismissLoadingDialog()
                        onDeviceConnectSuccess()
                    }

                    override fun onNotifyFailure(exception: BleException?) {
                        L.d("---onNotifyFailure")
                        showRetryConnectHint()
                    }

                    override fun onCharacteristicChanged(bytes: ByteArray?) {
                        // Moves each packet to the UI thread so receiveMsg overrides can update
                        // views.
                        runOnUiThread {
                            L.d("onReceiveMessage-->" + HexUtil.bytes2HexStringWithNoSpace(bytes))
                            receiveMsg(bytes)
                        }
                    }
                })
    }

    /**
     * Hook called once notifications are on, when the device can both take commands and answer
     * them.
     */
    open fun onDeviceConnectSuccess() {

    }

    /**
     * Reuses one dialog instance, stretched to F.mDisplayWidth and centred on each show.
     */
    protected fun showBleSearchDialog() {
        if (mBleSearchDialog == null) {
            mBleSearchDialog = BleSearchDialog(this)
        }
        val attributes = mBleSearchDialog?.window?.attributes
        attributes?.width = F.mDisplayWidth
        mBleSearchDialog?.window?.attributes = attributes
        mBleSearchDialog?.window?.setGravity(Gravity.CENTER)
        mBleSearchDialog?.show()
    }

    private fun dismissBleSearchDialog() {
        if (mBleSearchDialog != null) {
            mBleSearchDialog?.dismiss()
        }
    }

    /**
     * Receives each notification payload on the UI thread; the array may be null as passed in.
     */
    open fun receiveMsg(msg: ByteArray?) {

    }

    /**
     * Hook for when the user declines to reconnect.
     */
    open fun onCancelRetryConnect() {

    }

    /**
     * Delays each write by 300 ms on a Handler bound to the calling thread's Looper, so it must be
     * called from a thread that has one, such as the UI thread.
     */
    protected fun writeCmd(bleCmd: BleCmd) {
        val handler = Handler()
        handler.postDelayed({ writeBleCmd(bleCmd) }, 300)
    }

    private fun writeBleCmd(bleCmd: BleCmd) {
        L.d("发送命令-->" + HexUtil.bytes2HexStringWithNoSpace(bleCmd.byteArray))

        // If no device was kept but the manager reports mDevice's address as connected, the first
        // connected device is used.
        if (mBleDevice == null) {
            if (mBleManager.isConnected(mDevice?.bleDress)) {
                mBleDevice = mBleManager.allConnectedDevice[0]
            }
        }

        mBleManager.write(mBleDevice,
                "0000FFF0-0000-1000-8000-00805F9B34FB",
                "0000FFF6-0000-1000-8000-00805F9B34FB",
                bleCmd.byteArray,
                object : BleWriteCallback() {
                    override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray?) {
                        L.d("onWriteSuccess-->" + HexUtil.bytes2HexStringWithNoSpace(bleCmd.byteArray))
                    }

                    // Any write failure ends in the error dialog rather than a retry.
                    override fun onWriteFailure(e: BleException?) {
                        L.d("---onWriteFailure-->" + HexUtil.bytes2HexStringWithNoSpace(bleCmd.byteArray) +
                                "-->" + e?.code + "-->" + e.toString())

                        showSendCmdFailDialog()
                    }
                }
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // Checked by the scan, connect and write callbacks so they show no dialog once the page is
        // gone.
        mIsTerminate = true
    }

}
