/*
 * Guides the user through two hint pages, then scans for BLE devices matching a fuzzy broadcast
 * name and lets them pick one from a dialog. The chosen device is kept in mBleDevice, connected,
 * and has notifications enabled. A chained bind sequence then runs through device replies and
 * server calls: vibrate on, fetch server time, write time, check whether the device is already
 * bound, bind, read firmware version, clear records, finish. mCurrentBleCmd links the steps,
 * because each notification is read as the reply to the last command sent. The list dialog's title
 * serves as the status line for every step.
 */
package com.ralnenex.app.activity.ev

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.content.Intent
import android.os.Handler
import android.provider.Settings
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.TextView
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
import com.ralnenex.app.R
import com.ralnenex.app.activity.DataLoadActivity
import com.ralnenex.app.adapter.BleDeviceAdapter
import com.ralnenex.app.constants.API
import com.ralnenex.app.constants.BleCmd
import com.ralnenex.app.constants.DeviceName
import com.ralnenex.app.constants.RequestCode
import com.ralnenex.app.dialog.BleDeviceListDialog
import com.ralnenex.app.dialog.BleSearchDialog
import com.ralnenex.app.model.DeviceOpEvent
import com.ralnenex.app.model.MParam
import com.ralnenex.app.result.Result
import com.ralnenex.app.result.ResultJudgeHasBind
import com.ralnenex.app.result.ResultServerTime
import com.ralnenex.app.util.HexUtil
import com.ralnenex.app.util.LocationUtil
import com.ralnenex.common.dialog.OnNewClickListener
import com.ralnenex.common.util.L
import com.ralnenex.common.view.MyToast
import de.greenrobot.event.EventBus

/**
 * Handles clicks on the page buttons and on items in the device list dialog. initParams and
 * disposeResult are the per-API hooks that fill request parameters and handle responses for
 * loadData calls.
 */
class DeviceEVConnectActivity : DataLoadActivity(), View.OnClickListener, BleDeviceAdapter.OnBleDeviceClickListener {

    override fun getLayoutResID(): Int {
        return R.layout.activity_device_ev_connect
    }

    /**
     * Stays an empty string when no extra is passed; it is sent as studentId in the BIND_DEVICE
     * request.
     */
    private var mStudentId = ""

    private lateinit var mLlConnectHint: View
    private lateinit var mLlSearchHint: View
    private lateinit var mBtnPrevious: TextView
    private lateinit var mBtnSearch: TextView
    private lateinit var mBtnNext: TextView

    /**
     * Shared BLE manager: the scan rule set in initView applies to every later scan, and onDestroy
     * disconnects and destroys it.
     */
    private val mBleManager = BleManager.getInstance()

    /**
     * Collects the named, de-duplicated devices found in one scan. It is cleared at the start of
     * each scan and handed to the list dialog as is.
     */
    private var mBleDeviceList = ArrayList<BleDevice>()

    /** 搜索提示框 */
    private var mBleSearchDialog: BleSearchDialog? = null

    /** 蓝牙设备列表框 */
    private var mBleDeviceListDialog: BleDeviceListDialog? = null

    /**
     * Set in onDestroy so that a scan finishing after the activity is gone does not touch its
     * dialogs.
     */
    private var mIsTerminate: Boolean = false

    /**
     * Assigned only in onBleDeviceClick. Connect, notify, write, and the JUDGE_GLASS_HAS_BIND and
     * BIND_DEVICE parameters all read it, so they may only run after a device has been picked.
     */
    private lateinit var mBleDevice: BleDevice

    /**
     * Extras are read first so mStudentId is set before any request, and the view fields are bound
     * before clicks can reach onClick.
     */
    public override fun init() {
        loadExtraData()
        initView()
        setListener()
    }

    /**
     * 加载额外数据
     */
    private fun loadExtraData() {
        val extras = intent.extras
        if (extras != null) {
            // The default keeps mStudentId non-null when the bundle lacks the key.
            mStudentId = extras.getString("student_id", "")
        }
    }

    private fun initView() {
        mBtnPrevious = findViewById(R.id.device_ev_connect_btn_previous)
        mLlConnectHint = findViewById(R.id.device_ev_connect_ll_connect_hint)
        mLlSearchHint = findViewById(R.id.device_ev_connect_ll_search_hint)
        mBtnNext = findViewById(R.id.device_ev_connect_btn_next)
        mBtnSearch = findViewById(R.id.device_ev_connect_btn_search)

        // Only devices whose name fuzzily matches the EV name are reported. Each scan stops after
        // 12000 ms (12 s), and that is when onScanFinished fires.
        val scanRuleConfig = BleScanRuleConfig.Builder()
                .setDeviceName(true, DeviceName.DEVICE_EV.fuzzyName)   // 只扫描指定广播名的设备
                .setAutoConnect(false)             // 连接时的autoConnect参数
                .setScanTimeOut(12000)             // 扫描超时时间
                .build()
        mBleManager.initScanRule(scanRuleConfig)
    }

    private fun setListener() {
        // The back button and the three step buttons all route to onClick.
        val ids = intArrayOf(R.id.btn_back, R.id.device_ev_connect_btn_previous, R.id.device_ev_connect_btn_next, R.id.device_ev_connect_btn_search)
        for (id in ids) {
            findViewById<View>(id).setOnClickListener(this)
        }
    }

    override fun onClick(v: View?) {
        // Previous and Next switch between two steps: the connect hint with Next, and the search
        // hint with Previous and Search.
        when (v?.id) {
            R.id.btn_back -> finish()
            R.id.device_ev_connect_btn_previous -> {
                mBtnPrevious.visibility = View.INVISIBLE
                mLlConnectHint.visibility = View.VISIBLE
                mLlSearchHint.visibility = View.GONE
                mBtnNext.visibility = View.VISIBLE
                mBtnSearch.visibility = View.GONE
            }
            R.id.device_ev_connect_btn_next -> {
                mBtnPrevious.visibility = View.VISIBLE
                mLlConnectHint.visibility = View.GONE
                mLlSearchHint.visibility = View.VISIBLE
                mBtnNext.visibility = View.GONE
                mBtnSearch.visibility = View.VISIBLE
            }
            R.id.device_ev_connect_btn_search -> searchBleDevice()
        }
    }

    /**
     * 搜索蓝牙设备
     */
    private fun searchBleDevice() {
        // RxPermissions emits true only when every requested permission is granted; otherwise the
        // user is pointed to settings.
        RxPermissions(this).request(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
                .subscribe { granted ->
                    if (granted) {
                        initBle()
                    } else {
                        showNewHintDialog("请到设置中打开相应的权限")
                    }
                }
    }

    /**
     * Checks run in order: BLE support, adapter enabled, location service, then scan. A failed
     * check shows a dialog or opens a system screen, and returning from that screen re-enters
     * initBle through onActivityResult.
     */
    private fun initBle() {
        if (!mBleManager.isSupportBle) {
            showNewHintDialog("该设备不支持低功耗蓝牙")
        } else {
            if (mBleManager.isBlueEnable) {
                if (LocationUtil.isLocServiceEnable(this)) {// 如果定位服务开启，则直接搜索设备
                    scanBleDevice()
                } else {
                    showOpenLocServiceDialog()
                }
            } else {
                startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), RequestCode.ACTION_REQUEST_BT_ENABLE)
            }
        }
    }

    /**
     * 显示开启定位的对话框
     */
    private fun showOpenLocServiceDialog() {
        showNewAlertsDialog("需要开启定位服务", "否", "立即设置", object : OnNewClickListener {
            override fun onRightClick() {
                // Its result comes back with REQUEST_CODE_GPS and re-runs initBle.
                startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), RequestCode.REQUEST_CODE_GPS)
            }

            override fun onLeftClick() {
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Bluetooth enabling is retried only on RESULT_OK, so a refusal stops the flow.
        if (resultCode == Activity.RESULT_OK && requestCode == RequestCode.ACTION_REQUEST_BT_ENABLE) {
            initBle()
        }
        // The result code from the location settings screen is ignored; initBle re-checks the
        // location service itself.
        if (requestCode == RequestCode.REQUEST_CODE_GPS) {
            initBle()
        }
    }

    /**
     * 扫描蓝牙设备
     */
    private fun scanBleDevice() {
        // Each scan starts with an empty list, so a retry does not show devices from an earlier
        // scan.
        mBleDeviceList.clear()

        mBleManager.scan(object : BleScanCallback() {
            override fun onScanStarted(success: Boolean) {
                // A scan that could not start never finishes, so another search is offered.
                if (success) showBleSearchDialog() else showNoDeviceFoundDialog()
            }

            override fun onScanning(bleDevice: BleDevice) {
                // TextUtils.isEmpty treats a null name as empty, so unnamed devices are skipped.
                // contains relies on BleDevice equality to drop repeats.
                if (!TextUtils.isEmpty(bleDevice.device.name) && !mBleDeviceList.contains(bleDevice)) {
                    mBleDeviceList.add(bleDevice)
                }
            }

            // The decision uses mBleDeviceList, which is already filtered, rather than
            // scanResultList.
            override fun onScanFinished(scanResultList: List<BleDevice>?) {
                if (mIsTerminate) {
                    return
                }

                dismissBleSearchDialog()
                if (mBleDeviceList.isEmpty()) {
                    showNoDeviceFoundDialog()// 未搜索到设备，提示
                } else {
                    showBleDeviceListDialog(mBleDeviceList)// 搜索到设备，显示在Dialog内
                }
            }
        })
    }

    /**
     * 未搜索到蓝牙设备，提示
     */
    private fun showNoDeviceFoundDialog() {
        // Choosing yes runs scanBleDevice again, which clears the list and re-shows the search
        // dialog.
        showNewAlertsDialog("未搜索到设备，是否再次搜索？", "否", "是", object : OnNewClickListener {
            override fun onRightClick() {
                scanBleDevice()
            }

            override fun onLeftClick() {
            }
        })
    }

    /**
     * 显示蓝牙搜索提示框
     */
    private fun showBleSearchDialog() {
        // The dialog is created lazily and reused on later searches.
        if (mBleSearchDialog == null) {
            mBleSearchDialog = BleSearchDialog(this)
        }

        val attributes = mBleSearchDialog?.window?.attributes
        // The attributes are written back so the width change, which is set to the display width,
        // takes effect.
        attributes?.width = F.mDisplayWidth
        mBleSearchDialog?.window?.attributes = attributes
        mBleSearchDialog?.window?.setGravity(Gravity.CENTER)

        mBleSearchDialog?.show()
    }

    /**
     * 隐藏蓝牙搜索提示框
     */
    private fun dismissBleSearchDialog() {
        mBleSearchDialog?.dismiss()
    }

    /**
     * 显示搜索到的设备列表框
     */
    private fun showBleDeviceListDialog(bleDeviceList: ArrayList<BleDevice>) {
        // The dialog is reused across scans. Its title is reset here because the connection and
        // bind steps overwrite it with status text.
        if (mBleDeviceListDialog == null) {
            mBleDeviceListDialog = BleDeviceListDialog(this)
        }

        mBleDeviceListDialog?.setTitleTxt("搜索到的设备")
        mBleDeviceListDialog?.setData(bleDeviceList)
        mBleDeviceListDialog?.setDeviceItemClickListener(this)

        val attributes = mBleDeviceListDialog?.window?.attributes
        attributes?.width = F.mDisplayWidth
        mBleDeviceListDialog?.window?.attributes = attributes
        mBleDeviceListDialog?.window?.setGravity(Gravity.CENTER)

        mBleDeviceListDialog?.show()
    }

    override fun onBleDeviceClick(device: BleDevice) {
        mBleDevice = device
        // The device is stored before connecting because every later BLE call and request reads
        // mBleDevice.
        connectBleDevice()
    }

    /**
     * 连接蓝牙设备
     */
    private fun connectBleDevice() {
        mBleManager.connect(mBleDevice, object : BleGattCallback() {
            override fun onStartConnect() {
                showLoadingDialog("正在连接")
            }

            override fun onConnectFail(bleDevice: BleDevice?, exception: BleException?) {
                dismissLoadingDialog()
                mBleDeviceListDialog?.setTitleTxt("设备绑定失败，请重新绑定")
            }

            override fun onConnectSuccess(bleDevice: BleDevice?, gatt: BluetoothGatt?, status: Int) {
                dismissLoadingDialog()
                mBleDeviceListDialog?.setTitleTxt("设备绑定中，请稍候")
                // Notifications must be on before any command is written, since replies arrive
                // only through onCharacteristicChanged and drive receiveMsg.
                enableNotify()
            }

            override fun onDisConnected(isActiveDisConnected: Boolean, bleDevice: BleDevice?, gatt: BluetoothGatt?, status: Int) {
                dismissLoadingDialog()
                mBleDeviceListDialog?.setTitleTxt("设备绑定失败，请重新绑定")
            }

        })
    }

    private fun enableNotify() {
        // Notify and write use the same service and characteristic UUID pair, so replies come back
        // on the characteristic that is written.
        mBleManager.notify(mBleDevice, "0000FFF0-0000-1000-8000-00805F9B34FB", "0000FFF6-0000-1000-8000-00805F9B34FB", object : BleNotifyCallback() {
            override fun onCharacteristicChanged(data: ByteArray?) {
                // receiveMsg updates dialogs and starts loads, so it is moved onto the UI thread.
                runOnUiThread {
                    L.d("onReceiveMessage-->${HexUtil.bytes2HexStringWithNoSpace(data)}")
                    receiveMsg(data)
                }
            }

            override fun onNotifyFailure(exception: BleException?) {
                dismissLoadingDialog()
                mBleDeviceListDialog?.setTitleTxt("设备绑定失败，请重新绑定")
            }

            override fun onNotifySuccess() {
                dismissLoadingDialog()
                // First command of the bind sequence; its reply triggers the server-time request
                // in receiveMsg.
                sendCmdMsg(BleCmd.MOTOR_VIBRATE_SET_ON)
            }

        })
    }

    /**
     * 隐藏设备列表框
     */
    private fun dismissBleDeviceListDialog() {
        // Dismissing only when shown avoids touching a dialog that was never created or is already
        // closed.
        if (mBleDeviceListDialog != null && mBleDeviceListDialog!!.isShowing) {
            mBleDeviceListDialog?.dismiss()
        }
    }

    /**
     * Only three APIs get parameters, and every one carries the user token. JUDGE_GLASS_HAS_BIND
     * and BIND_DEVICE also read mBleDevice's address.
     */
    public override fun initParams(param: MParam) {
        when (param.api) {
            API.GET_SERVER_TIME -> param.addParam("token", F.mUser.token)
            API.JUDGE_GLASS_HAS_BIND -> {
                param.addParam("token", F.mUser.token)
                param.addParam("bleDress", mBleDevice.device.address)
            }
            API.BIND_DEVICE -> {
                param.addParam("token", F.mUser.token)
                param.addParam("studentId", mStudentId)
                param.addParam("glassBleAddress", mBleDevice.device.address)
                param.addParam("deviceType", 0)
            }
            else -> {
            }
        }
    }

    public override fun disposeResult(api: API, response: String?) {
        // A null response shows an error toast and stops the sequence, since no later step is
        // started.
        if (response == null) {
            MyToast.showImgAndTextToast(this, R.mipmap.img_tip_error, R.string.request_error)
            return
        }
        when (api) {
            API.GET_SERVER_TIME -> {
                val resultServerTime = fromJson(response, ResultServerTime::class.java)
                if (!resultServerTime.isSuccess) {
                    return
                }
                // A null command leaves SYSTEM_TIME_SET unsent, and the sequence stops here.
                val bleCmdValue = HexUtil.generateSystemTimeCmd(resultServerTime.time)
                if (bleCmdValue != null) {
                    // The time bytes are stored on the shared BleCmd constant, and writeBleCmd
                    // reads byteArray from it when the delayed write runs.
                    BleCmd.SYSTEM_TIME_SET.byteArray = bleCmdValue
                    sendCmdMsg(BleCmd.SYSTEM_TIME_SET)
                }
            }
            API.JUDGE_GLASS_HAS_BIND -> {
                val resultHasBind = fromJson(response, ResultJudgeHasBind::class.java)
                if (!resultHasBind.isSuccess) {
                    return
                }
                // An already-bound device ends the sequence with a prompt to pick another one;
                // otherwise the bind request is sent.
                if (resultHasBind.hasBind) {
                    mBleDeviceListDialog?.setTitleTxt("该设备已被绑定，请重新选择")
                } else {
                    loadData(API.BIND_DEVICE, true)
                }
            }
            API.BIND_DEVICE -> {
                if (!fromJson(response, Result::class.java).isSuccess) {
                    mBleDeviceListDialog?.setTitleTxt("设备绑定失败，请重新绑定")
                    return
                }
                mBleDeviceListDialog?.setTitleTxt("设备绑定成功")
                // DeviceOpEvent is posted to the default EventBus so its subscribers learn that a
                // device was bound.
                EventBus.getDefault().post(DeviceOpEvent())
                sendCmdMsg(BleCmd.FIRMWARE_VERSION)
            }
            else -> {
            }
        }
    }

    /**
     * The last command sent. receiveMsg uses it to choose the next step, because notifications
     * carry no indication of which command they answer.
     */
    private var mCurrentBleCmd: BleCmd? = null

    /**
     * 发送指令到设备
     */
    fun sendCmdMsg(bleCmd: BleCmd) {
        // Recorded before the delayed write so that the reply which follows is matched to this
        // command.
        mCurrentBleCmd = bleCmd
        // Every write is delayed by 300 ms after it is requested.
        Handler().postDelayed({
            writeBleCmd(bleCmd)
        }, 300)
    }

    private fun writeBleCmd(bleCmd: BleCmd) {
        L.d("发送命令-->${HexUtil.bytes2HexStringWithNoSpace(bleCmd.byteArray)}")
        // A successful write is only logged; the sequence moves on when the device's notification
        // arrives. A failed write sets the failure title.
        mBleManager.write(mBleDevice, "0000FFF0-0000-1000-8000-00805F9B34FB", "0000FFF6-0000-1000-8000-00805F9B34FB", bleCmd.byteArray, object : BleWriteCallback() {
            override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray?) {
                L.d("onWriteSuccess-->${HexUtil.bytes2HexStringWithNoSpace(bleCmd.byteArray)}")
            }

            override fun onWriteFailure(exception: BleException?) {
                L.d("onWriteFailure-->${HexUtil.bytes2HexStringWithNoSpace(bleCmd.byteArray)}-->${exception?.code}-->${exception.toString()}")
                dismissLoadingDialog()
                mBleDeviceListDialog?.setTitleTxt("设备绑定失败，请重新绑定")
            }
        })
    }

    fun receiveMsg(msg: ByteArray?) {
        // Step table keyed on the command just sent. Vibrate-on leads to the server-time request,
        // time-set to the bind check, firmware-version to clear-record, and clear-record to
        // closing.
        when (mCurrentBleCmd) {
            BleCmd.MOTOR_VIBRATE_SET_ON -> loadData(API.GET_SERVER_TIME, false)
            BleCmd.SYSTEM_TIME_SET -> loadData(API.JUDGE_GLASS_HAS_BIND, true)
            BleCmd.FIRMWARE_VERSION -> {
                // The version is built from reply bytes 3, 4 and 5; for example, values 1, 2 and 3
                // give "Ver1.2.3".
                val firmwareVersion = "Ver${HexUtil.byte2int(msg!![3])}.${HexUtil.byte2int(msg[4])}.${HexUtil.byte2int(msg[5])}"
                // The version string is saved under the device's address.
                putString(mBleDevice.device.address, firmwareVersion)
                sendCmdMsg(BleCmd.CLEAR_RECORD)
            }
            BleCmd.CLEAR_RECORD -> {
                // The reply to CLEAR_RECORD ends the flow: the list dialog closes and the activity
                // finishes.
                dismissBleDeviceListDialog()
                finish()
            }
            else -> {
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Flagged after super.onDestroy so any late onScanFinished returns early. Devices are
        // disconnected before the manager is destroyed.
        mIsTerminate = true
        mBleManager.disconnectAllDevice()
        mBleManager.destroy()
    }
}
