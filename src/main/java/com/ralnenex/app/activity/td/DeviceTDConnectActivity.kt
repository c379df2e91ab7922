/*
 * Walks the user through binding a Bluetooth LE device to a student. The screen shows two hint
 * steps, then checks permissions, the adapter and the location service, runs a filtered scan, and
 * lets the user pick a device from a list dialog. After connecting, it turns on notifications and
 * runs a chain in which each reply from the device starts the next step: vibration command, server
 * time fetch and write, a server bind check, the bind request, a firmware version query and a
 * record clear, after which the screen closes. mCurrentBleCmd links each write to its reply,
 * because every notification is read in terms of the last command queued. Progress and failures
 * appear as the title of the device list dialog.
 */
package com.ralnenex.app.activity.td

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
import java.util.ArrayList

class DeviceTDConnectActivity : DataLoadActivity(), View.OnClickListener, BleDeviceAdapter.OnBleDeviceClickListener {

    /**
     * One shared manager instance is used for the scan, connect, notify and write calls and is
     * torn down in onDestroy.
     */
    private val mBleManager: BleManager = BleManager.getInstance()

    /**
     * Holds the devices found in the current scan. It is cleared at the start of each scan and
     * passed by reference to the list dialog.
     */
    private var mBleDeviceList = ArrayList<BleDevice>()

    private lateinit var mLlConnectHint: View
    private lateinit var mBtnNext: TextView
    private lateinit var mBtnPrevious: TextView
    private lateinit var mLlSearchHint: View
    private lateinit var mBtnSearch: TextView

    private var mBleDeviceListDialog: BleDeviceListDialog? = null
    private var mBleSearchDialog: BleSearchDialog? = null

    /**
     * Read from the "student_id" extra and sent with the bind request; it stays empty when the
     * extra is absent.
     */
    private var mStudentId: String = ""
    /**
     * Set only when the user picks a device. initParams and receiveMsg use it with !!, so the
     * server calls and the version step assume a pick has happened.
     */
    private var mBleDevice: BleDevice? = null

    /**
     * Set when a command is queued, not when it is written; receiveMsg uses it to decide what an
     * incoming notification answers.
     */
    private var mCurrentBleCmd: BleCmd? = null

    /**
     * Set in onDestroy so that a scan finishing after the screen is gone does not open dialogs.
     */
    private var mIsTerminate: Boolean = false

    override fun getLayoutResID(): Int = R.layout.activity_device_td_connect

    /**
     * Extras come first so mStudentId is ready, then the views are bound before listeners are
     * attached to them.
     */
    override fun init() {
        loadExtraData()
        initView()
        setListener()
    }

    private fun loadExtraData() {
        intent.extras?.run {
            mStudentId = getString("student_id", "")
        }
    }

    private fun initView() {
        mBtnPrevious = findViewById(R.id.device_td_connect_btn_previous)
        mLlConnectHint = findViewById(R.id.device_td_connect_ll_connect_hint)
        mLlSearchHint = findViewById(R.id.device_td_connect_ll_search_hint)
        mBtnNext = findViewById(R.id.device_td_connect_btn_next)
        mBtnSearch = findViewById(R.id.device_td_connect_btn_search)

        // The scan only reports devices whose advertised name matches the fuzzy name and stops
        // after 12 seconds, so onScanFinished comes at the latest about 12 s after the start.
        val scanRuleConfig = BleScanRuleConfig.Builder()
                .setDeviceName(true, DeviceName.DEVICE_TD.fuzzyName)      //只扫描指定广播名的蓝牙设备
                .setAutoConnect(false)      //连接时的autoConnect参数
                .setScanTimeOut(12000L)              //扫描超时时间
                .build()
        // The rule is set on the shared manager here, before any search button press can start a
        // scan.
        mBleManager.initScanRule(scanRuleConfig)
    }

    private fun setListener() {

        arrayOf(
                R.id.btn_back,
                R.id.device_td_connect_btn_previous,
                R.id.device_td_connect_btn_next,
                R.id.device_td_connect_btn_search
        ).forEach { findViewById<View>(it).setOnClickListener(this) }


    }

    /**
     * Previous and Next swap the two hint panels; the Search button is visible only on the second
     * step.
     */
    override fun onClick(v: View?) {

        when (v?.id) {
            R.id.btn_back -> {
                finish()
            }

            //上一步
            R.id.device_td_connect_btn_previous -> {
                mBtnPrevious.visibility = View.INVISIBLE
                mLlConnectHint.visibility = View.VISIBLE
                mLlSearchHint.visibility = View.GONE
                mBtnNext.visibility = View.VISIBLE
                mBtnSearch.visibility = View.GONE
            }

            //下一步
            R.id.device_td_connect_btn_next -> {
                mBtnPrevious.visibility = View.VISIBLE
                mLlConnectHint.visibility = View.GONE
                mLlSearchHint.visibility = View.VISIBLE
                mBtnNext.visibility = View.GONE
                mBtnSearch.visibility = View.VISIBLE
            }

            //搜索设备
            R.id.device_td_connect_btn_search -> {
                searchBleDevice()
            }
        }
    }

    /**
     * All four permissions must be granted; any single denial yields false and shows the settings
     * hint instead of touching Bluetooth.
     */
    private fun searchBleDevice() {
        //权限申请
        RxPermissions(this@DeviceTDConnectActivity)
                .request(
                        Manifest.permission.BLUETOOTH,
                        Manifest.permission.BLUETOOTH_ADMIN,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                )
                .subscribe { granted ->
                    if (granted) {
                        //赋予权限后才能初始化蓝牙
                        initBle()
                    } else {
                        showNewHintDialog("请到设置中打开相应的权限")
                    }
                }
    }

    /**
     * 初始化蓝牙设备
     */
    private fun initBle() {
        //判断是否支持蓝牙
        if (!mBleManager.isSupportBle) {
            showNewHintDialog("该设备不支持低功耗蓝牙")
            return
        }
        //判断蓝牙是否开启
        when (mBleManager.isBlueEnable) {
            true -> {
                // Scanning starts only when the location service is also on; otherwise the user is
                // sent to the location settings.
                when (LocationUtil.isLocServiceEnable(this@DeviceTDConnectActivity)) {
                    true -> scanBleDevice()
                    false -> showOpenLocServiceDialog()
                }
            }

            false -> {
                // The result comes back in onActivityResult, which calls initBle again to repeat
                // the checks.
                startActivityForResult(
                        Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
                        RequestCode.ACTION_REQUEST_BT_ENABLE
                )
            }
        }
    }

    private fun showOpenLocServiceDialog() {
        showNewAlertsDialog(
                "需要开启定位服务",
                "否",
                "立即设置",
                object : OnNewClickListener {
                    override fun onRightClick() {
                        // Returning from this settings screen reruns initBle whatever the result
                        // code, so the dialog reappears if the service is still off.
                        startActivityForResult(
                                Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                                RequestCode.REQUEST_CODE_GPS
                        )
                    }

                    override fun onLeftClick() {

                    }
                })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Bluetooth enabling retries only on RESULT_OK; a refusal leaves the screen waiting for
        // another search press.
        if (resultCode == Activity.RESULT_OK && requestCode == RequestCode.ACTION_REQUEST_BT_ENABLE) {
            // 用户同意打开蓝牙
            initBle()
        }
        if (requestCode == RequestCode.REQUEST_CODE_GPS) {
            initBle()
        }
    }

    private fun scanBleDevice() {
        // Clearing first keeps devices from an earlier search out of the new list.
        mBleDeviceList.clear()
        mBleManager.scan(object : BleScanCallback() {
            override fun onScanStarted(success: Boolean) {
                //开始扫描（主线程）; a scan that could not start never finishes, so another search is offered
                if (success) showBleSearchDialog() else showNoDeviceFoundDialog()
            }

            override fun onScanning(bleDevice: BleDevice) {
                val device = bleDevice.device
                // Devices with no advertised name are skipped.
                if (!TextUtils.isEmpty(device.name)) {
                    //扫描到一个符合扫描规则的BLE设备（主线程）
                    if (!mBleDeviceList.contains(bleDevice)) {
                        mBleDeviceList.add(bleDevice)
                    }
                }
            }

            // The decision uses the activity's own filtered list, not scanResultList.
            override fun onScanFinished(scanResultList: List<BleDevice>?) {
                //扫描结束
                if (mIsTerminate) return
                dismissBleSearchDialog()

                //未搜索到正确的设备
                if (mBleDeviceList.isEmpty()) {
                    showNoDeviceFoundDialog()
                } else {
                    showBleDeviceListDialog(mBleDeviceList)
                }
            }
        })
    }

    private fun showNoDeviceFoundDialog() {
        showNewAlertsDialog(
                "未搜索到设备，是否再次搜索？",
                "否", "是",
                object : OnNewClickListener {
                    // Yes starts a fresh scan, which clears the list again; No does nothing.
                    override fun onRightClick() {
                        scanBleDevice()
                    }

                    override fun onLeftClick() {
                    }
                }
        )
    }


    //蓝牙搜索对话框
    private fun showBleSearchDialog() {
        // The dialog is created once and reused; its width is reset to the display width on every
        // show.
        if (mBleSearchDialog == null)
            mBleSearchDialog = BleSearchDialog(this)

        val params = mBleSearchDialog?.window?.attributes
        params?.width = F.mDisplayWidth
        mBleSearchDialog?.window?.attributes = params
        mBleSearchDialog?.window?.setGravity(Gravity.CENTER)
        mBleSearchDialog?.show()
    }

    private fun dismissBleSearchDialog() {
        mBleSearchDialog?.dismiss()
    }

    private fun showBleDeviceListDialog(data: ArrayList<BleDevice>) {
        // Reused across searches. The click listener is this activity, so a pick reaches
        // onBleDeviceClick.
        if (mBleDeviceListDialog == null)
            mBleDeviceListDialog = BleDeviceListDialog(this)

        mBleDeviceListDialog?.titleTxt = "搜索到的设备"
        mBleDeviceListDialog?.setData(data)
        mBleDeviceListDialog?.setDeviceItemClickListener(this)

        val params = mBleDeviceListDialog?.window?.attributes
        params?.width = F.mDisplayWidth
        mBleDeviceListDialog?.window?.attributes = params
        mBleDeviceListDialog?.window?.setGravity(Gravity.CENTER)
        mBleDeviceListDialog?.show()
    }

    /**
     * The chosen device is stored before connecting because every later notify, write and server
     * call reads mBleDevice.
     */
    override fun onBleDeviceClick(device: BleDevice) {
        this.mBleDevice = device
        connectBleDevice()
    }

    private fun connectBleDevice() {
        mBleManager.connect(mBleDevice, object : BleGattCallback() {
            override fun onStartConnect() {
                showLoadingDialog("正在连接")
            }

            // Connect failures and disconnects only change the list dialog title; the dialog stays
            // open so the user can pick again.
            override fun onConnectFail(bleDevice: BleDevice?, exception: BleException?) {
                dismissLoadingDialog()
                mBleDeviceListDialog?.titleTxt = "设备绑定失败，请重新绑定"
            }

            override fun onConnectSuccess(bleDevice: BleDevice?, gatt: BluetoothGatt?, status: Int) {
                dismissLoadingDialog()
                mBleDeviceListDialog?.titleTxt = "设备绑定中，请稍候"
                // Notifications are enabled before any write so the reply to the first command is
                // caught.
                enableNotify()
            }

            override fun onDisConnected(isActiveDisConnected: Boolean,
                                        bleDevice: BleDevice?, gatt: BluetoothGatt?, status: Int) {
                dismissLoadingDialog()
                mBleDeviceListDialog?.titleTxt = "设备绑定失败，请重新绑定"
            }
        })
    }

    private fun enableNotify() {
        // The same service and characteristic UUIDs are used here and in writeBleCmd, so commands
        // and replies share one characteristic.
        mBleManager.notify(
                mBleDevice,
                "0000FFF0-0000-1000-8000-00805F9B34FB",
                "0000FFF6-0000-1000-8000-00805F9B34FB",
                object : BleNotifyCallback() {
                    override fun onNotifySuccess() {
                        //打开通知操作成功
                        dismissLoadingDialog()
                        // This first command starts the reply-driven chain handled in receiveMsg.
                        sendCmdMsg(BleCmd.MOTOR_VIBRATE_SET_ON)
                    }

                    override fun onNotifyFailure(exception: BleException?) {
                        //打开通知操作失败
                        dismissLoadingDialog()
                        mBleDeviceListDialog?.titleTxt = "设备绑定失败，请重新绑定"
                    }

                    override fun onCharacteristicChanged(data: ByteArray?) {
                        // Posted to the main thread because receiveMsg updates dialogs, starts
                        // loads and can finish the activity.
                        runOnUiThread {
                            //打开通知后，设备发过来的数据将在这里出现
                            L.d("onReceiveMessage-->" + HexUtil.bytes2HexStringWithNoSpace(data))
                            receiveMsg(data)
                        }
                    }
                })
    }

    private fun dismissBleDeviceListDialog() {
        // Safe to call when the dialog was never created or is already hidden.
        val dialog = mBleDeviceListDialog ?: return
        if (dialog.isShowing) {
            dialog.dismiss()
        }
    }

    //region加载数据
    /**
     * 加载数据前参数设置
     */
    override fun initParams(param: MParam) {
        // The base class calls this to fill request parameters for each API. The last two cases
        // dereference mBleDevice, which is set by the time they run.
        when (param.api) {
            API.GET_SERVER_TIME -> {
                param.addParam("token", F.mUser.token)
            }

            API.JUDGE_GLASS_HAS_BIND -> {
                param.addParam("token", F.mUser.token)
                param.addParam("bleDress", mBleDevice!!.device!!.address)
            }

            API.BIND_DEVICE -> {
                param.addParam("token", F.mUser.token)
                param.addParam("studentId", mStudentId)
                param.addParam("glassBleAddress", mBleDevice!!.device!!.address)
                param.addParam("deviceType", 1)
            }
            else -> {}
        }
    }

    /**
     * 返回数据
     */
    override fun disposeResult(api: API, result: String?) {
        // A null result shows an error toast and ends the chain without changing the dialog title.
        if (result == null) {
            MyToast.showImgAndTextToast(this, R.mipmap.img_tip_error, R.string.request_error)
            return
        }
        when (api) {
            API.GET_SERVER_TIME -> {
                val response = fromJson(result, ResultServerTime::class.java)
                if (!response.isSuccess) return
                // If the time command cannot be built from the server time, the chain stops
                // silently here.
                val timeCmd = HexUtil.generateSystemTimeCmd(response.time) ?: return
                // The bytes are stored on the shared SYSTEM_TIME_SET constant itself, and
                // writeBleCmd reads them from there.
                BleCmd.SYSTEM_TIME_SET.byteArray = timeCmd
                sendCmdMsg(BleCmd.SYSTEM_TIME_SET)
            }

            API.JUDGE_GLASS_HAS_BIND -> {
                val response = fromJson(result, ResultJudgeHasBind::class.java)
                if (!response.isSuccess) return
                // When the device is already bound, the list dialog stays open so another device
                // can be chosen.
                if (response.hasBind) {
                    mBleDeviceListDialog?.titleTxt = "该设备已被绑定，请重新选择"
                } else {
                    loadData(API.BIND_DEVICE, true)
                }
            }

            API.BIND_DEVICE -> {
                val resultBody = fromJson(result, Result::class.java)
                // A failed bind leaves the device connected and only updates the title.
                if (!resultBody.isSuccess) {
                    mBleDeviceListDialog?.titleTxt = "设备绑定失败，请重新绑定"
                    return
                }
                mBleDeviceListDialog?.titleTxt = "设备绑定成功"
                // 绑定成功 通知更新设备列表
                val event = DeviceOpEvent()
                // Other screens listening for DeviceOpEvent can refresh their device lists.
                EventBus.getDefault().post(event)

                //绑定成功后查询版本号，并在查询到版本号后清除记录
                sendCmdMsg(BleCmd.FIRMWARE_VERSION)
            }
            else -> {}
        }
    }
    //endregion

    //region向蓝牙眼镜发送指令
    fun sendCmdMsg(bleCmd: BleCmd) {
        // mCurrentBleCmd changes at once, while the write itself runs 300 ms later through a
        // Handler on the calling thread's looper.
        mCurrentBleCmd = bleCmd
        Handler().postDelayed({ writeBleCmd(bleCmd) }, 300)
    }

    /**
     * A successful write only logs; the chain moves on only when the device sends a notification.
     */
    private fun writeBleCmd(bleCmd: BleCmd) {
        L.d("发送命令-->" + HexUtil.bytes2HexStringWithNoSpace(bleCmd.byteArray))
        mBleManager.write(
                mBleDevice,
                "0000FFF0-0000-1000-8000-00805F9B34FB",
                "0000FFF6-0000-1000-8000-00805F9B34FB",
                bleCmd.byteArray,
                object : BleWriteCallback() {
                    override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray?) {
                        L.d("onWriteSuccess-->" + HexUtil.bytes2HexStringWithNoSpace(bleCmd.byteArray))
                    }

                    // A write failure ends the chain and shows the rebind title.
                    override fun onWriteFailure(exception: BleException?) {
                        L.d("onWriteFailure-->" + HexUtil.bytes2HexStringWithNoSpace(bleCmd.byteArray)
                                + "-->" + exception?.code + "-->" + exception.toString())
                        dismissLoadingDialog()
                        mBleDeviceListDialog?.titleTxt = "设备绑定失败，请重新绑定"
                    }
                })
    }
    //endregion

    //region收到蓝牙眼镜指令
    fun receiveMsg(array: ByteArray?) {
        // Notifications that arrive before any command has been queued are ignored.
        val bleCmd = mCurrentBleCmd ?: return
        when (bleCmd) {
            // For these two steps only the arrival of a reply matters; its bytes are not
            // inspected.
            BleCmd.MOTOR_VIBRATE_SET_ON -> loadData(API.GET_SERVER_TIME, false)
            BleCmd.SYSTEM_TIME_SET -> loadData(API.JUDGE_GLASS_HAS_BIND, true)
            BleCmd.FIRMWARE_VERSION -> {
                // Bytes 3, 4 and 5 become the version; for example, values 1, 2 and 3 give
                // "Ver1.2.3". The reply must hold at least six bytes.
                val ver = ("Ver"
                        + HexUtil.byte2int(array!![3])
                        + '.' + HexUtil.byte2int(array[4])
                        + '.' + HexUtil.byte2int(array[5]))

                //保存眼镜的固件版本信息
                putString(mBleDevice!!.device!!.address, ver)
                //清除记录
                sendCmdMsg(BleCmd.CLEAR_RECORD)
            }

            // The last step closes the list dialog and then the screen.
            BleCmd.CLEAR_RECORD -> {
                dismissBleDeviceListDialog()
                finish()
            }
            else -> {}
        }
    }
//endregion

    override fun onDestroy() {
        super.onDestroy()
        // The flag is set before disconnecting so a scan callback that is still pending is
        // ignored; then all connections are dropped and the shared manager is destroyed.
        mIsTerminate = true
        mBleManager.disconnectAllDevice()
        mBleManager.destroy()
    }
}
