/*
 * Shows a device's do-not-disturb periods and keeps their on/off states in step with the device
 * over BLE. The list comes from the server through GET_STATIC_TIME. The reply then starts a
 * two-part device read: GET_1 decodes three periods and GET_2 decodes two more. After the read,
 * each list entry whose times match a device period is marked on. A switch toggle, or an add, edit
 * or delete event, leads to a two-part write (SET_1 then SET_2) and then a fresh read. Commands go
 * out as BleSendEvent and replies come back as BleRecEvent, and the three success flags carry
 * intent across that asynchronous cycle.
 */
package com.ralnenex.app.fragment

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralnenex.app.R
import com.ralnenex.app.activity.ev.NotDisturbOpActivity
import com.ralnenex.app.adapter.NotDisturbAdapter
import com.ralnenex.app.constants.API
import com.ralnenex.app.constants.BleCmd
import com.ralnenex.app.model.BleRecEvent
import com.ralnenex.app.model.BleSendEvent
import com.ralnenex.app.model.Device
import com.ralnenex.app.model.DeviceConfigEvent
import com.ralnenex.app.model.MParam
import com.ralnenex.app.model.NotDisturb
import com.ralnenex.app.model.NotDisturbAddEvent
import com.ralnenex.app.model.NotDisturbDelEvent
import com.ralnenex.app.model.NotDisturbEditEvent
import com.ralnenex.app.result.ResultStaticTime
import com.ralnenex.app.util.HexUtil
import com.ralnenex.common.util.L
import com.ralnenex.common.view.MyToast
import de.greenrobot.event.EventBus

class NotDisturbFragment : DataLoadFragment(), View.OnClickListener,
    NotDisturbAdapter.OnNotDisturbActionListener {

    private lateinit var mNotDisturbAdapter: NotDisturbAdapter
    private var mNotDisturbList = arrayListOf<NotDisturb>()

    private lateinit var mRlAddConfig: View
    /**
     * Set only by onNotDisturbEdit. After GET_2, it picks the entry to force on when mEditSuccess
     * is set.
     */
    private var mEditPos: Int = 0
    /**
     * These three flags are set by the add, edit and delete events and cleared only when the SET_2
     * reply arrives. While any is set, a completed read is followed by a write.
     */
    private var mAddSuccess = false   //添加是否成功
    private var mEditSuccess = false  //编辑是否成功
    private var mDelSuccess = false   //删除是否成功

    private lateinit var mImgConfigFlag: ImageView
    private lateinit var mRvConfig: RecyclerView
    private var mConfigExpand = true

    private var mDevice: Device? = null

    /**
     * Periods decoded from the device replies. GET_1 clears it and adds three, and GET_2 appends
     * two, so a full read leaves five.
     */
    private var mNotConfigReadList = arrayListOf<NotDisturb>()

    override fun init() {
        loadExtraData()
        initView()
        setListener()

        // This starts the chain, because disposeResult sends the first BLE read once the server
        // list arrives.
        loadData(API.GET_STATIC_TIME, true)
    }

    override fun getLayoutResID(): Int {
        return R.layout.fragment_not_disturb
    }

    private fun loadExtraData() {
        val bundle = arguments
        bundle?.let {
            // If there are no arguments, mDevice stays null and initParams sends an empty
            // bleAddress.
            mDevice = it.getParcelable("device")
        }
    }

    private fun initView() {
        mImgConfigFlag = findViewById(R.id.not_disturb_img_flag)
        mRvConfig = findViewById(R.id.not_disturb_rv_config)
        mRvConfig.layoutManager = LinearLayoutManager(mContext)
        mNotDisturbAdapter = NotDisturbAdapter(mContext!!, mNotDisturbList)
        mRvConfig.adapter = mNotDisturbAdapter
        mRlAddConfig = findViewById(R.id.not_disturb_rl_add_config)
    }

    private fun setListener() {
        val ids = intArrayOf(R.id.btn_back, R.id.not_disturb_rl_config, R.id.not_disturb_rl_add_config)
        for (id in ids) {
            findViewById<View>(id).setOnClickListener(this)
        }

        mNotDisturbAdapter.setOnNotDisturbActionListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_back -> {
                EventBus.getDefault().post(DeviceConfigEvent())
            }
            R.id.not_disturb_rl_config -> {
                mConfigExpand = !mConfigExpand
                mRvConfig.visibility = if (mConfigExpand) View.VISIBLE else View.GONE
                mImgConfigFlag.setImageResource(if (mConfigExpand) R.mipmap.ic_arrow_up else R.mipmap.ic_arrow_down)
            }
            R.id.not_disturb_rl_add_config -> {
                // The fragment's own arguments bundle is changed here, so these keys stay in it
                // for later clicks. Without arguments, null is passed on.
                val bundle = arguments
                bundle?.let {
                    it.putBoolean("not_disturb_add", true)
                    it.putParcelableArrayList("not_disturb_list", mNotDisturbList)
                }
                switchActivity(NotDisturbOpActivity::class.java, bundle)
            }
        }
    }

    /**
     * Besides opening the editor, this records the position so the edited entry can be switched on
     * after the reload that follows NotDisturbEditEvent.
     */
    override fun onNotDisturbEdit(position: Int) {
        mEditPos = position
        val bundle = arguments
        bundle?.let {
            it.putInt("not_disturb_pos", position)
            it.putBoolean("not_disturb_add", false)
            it.putParcelableArrayList("not_disturb_list", mNotDisturbList)
        }
        switchActivity(NotDisturbOpActivity::class.java, bundle)
    }

    override fun onNotDisturbSwitch(position: Int, switchOn: Boolean) {
        // The in-memory list changes first, because the write command is built from the whole
        // list. The SET_1 reply then sends SET_2, and the SET_2 reply shows the toast and
        // re-reads.
        mNotDisturbList[position].apply { this.switchOn = switchOn }
        showCmdLoadingDialog()
        // The payload is stored on the shared BleCmd constant before it is posted. Part 2 is built
        // only when the SET_1 reply arrives.
        BleCmd.NOT_DISTURB_PERIOD_SET_1.byteArray = HexUtil.generateNotDisturbPeriodCmd(1, mNotDisturbList)
        sendCmdMsg(BleCmd.NOT_DISTURB_PERIOD_SET_1)
    }

    override fun initParams(param: MParam) {
        when (param.api) {
            API.GET_STATIC_TIME -> {
                param.addParam("bleAddress", mDevice?.bleDress ?: "")
            }
            else -> {

            }
        }
    }

    override fun disposeResult(api: API, response: String?) {
        if (response == null) {
            MyToast.showImgAndTextToast(mContext, R.mipmap.img_tip_error, R.string.request_error)
            return
        }
        when (api) {
            API.GET_STATIC_TIME -> {
                val result = fromJson(response, ResultStaticTime::class.java)
                // An unsuccessful result returns silently, leaving the list and the loading state
                // as they were.
                if (!result.isSuccess) return

                mNotDisturbList.clear()
                val tempList = result.list
                if (tempList.isNotEmpty()) {
                    mNotDisturbList.addAll(tempList)
                }
                mNotDisturbAdapter.notifyDataSetChanged()
                // The add row stays visible only below five entries, which matches the five
                // periods the device read returns. For example, 4 entries show it and 5 hide it.
                mRlAddConfig.visibility = if (mNotDisturbList.size < 5) View.VISIBLE else View.GONE


                //读取设备数据
                showCmdLoadingDialog()
                // The device read runs after the list is replaced, so the switch states are
                // applied to the fresh entries.
                sendCmdMsg(BleCmd.NOT_DISTURB_PERIOD_GET_1)
            }
            else -> {

            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registration spans onCreate to onDestroy, so BLE replies and edit events are still
        // handled while the fragment is hidden.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * The flag makes the next GET_2 reply switch on the last entry, which is taken as the new one,
     * and write the list back.
     */
    fun onEventMainThread(event: NotDisturbAddEvent) {
        mAddSuccess = true
        loadData(API.GET_STATIC_TIME, true)
    }

    fun onEventMainThread(event: NotDisturbEditEvent) {
        mEditSuccess = true
        loadData(API.GET_STATIC_TIME, true)
    }

    fun onEventMainThread(event: NotDisturbDelEvent) {
        mDelSuccess = true
        loadData(API.GET_STATIC_TIME, true)
    }

    private fun sendCmdMsg(bleCmd: BleCmd) {
        EventBus.getDefault().post(BleSendEvent(bleCmd))
    }

    fun onEventMainThread(event: BleRecEvent) {
        val bleCmd = event.bleCmd
        val msg = event.msg
        when (bleCmd) {
            BleCmd.NOT_DISTURB_PERIOD_GET_1 -> {
                mNotConfigReadList.clear()
                // Periods are read with i = 1 to 3, at bytes i*4 to i*4+3, so bytes 4 to 15. Bytes
                // 0 to 3 are not read.
                for (i in 1..3) {
                    mNotConfigReadList.add(generateNotDisturbItem(msg, i))
                }
                sendCmdMsg(BleCmd.NOT_DISTURB_PERIOD_GET_2)
            }
            BleCmd.NOT_DISTURB_PERIOD_GET_2 -> {
                // The second reply uses the same offsets, giving two periods at bytes 4 to 11.
                for (i in 1..2) {
                    mNotConfigReadList.add(generateNotDisturbItem(msg, i))
                }

                for (notDisturb in mNotDisturbList) {
                    // Membership uses NotDisturb equality against items built only from the two
                    // time strings, so an entry is on exactly when its times appear among the five
                    // device periods.
                    notDisturb.switchOn = mNotConfigReadList.contains(notDisturb)
                }
                if (mAddSuccess) {
                    mNotDisturbList[mNotDisturbList.size - 1].switchOn = true
                }
                if (mEditSuccess) {
                    mNotDisturbList[mEditPos].switchOn = true
                }
                mNotDisturbAdapter.notifyDataSetChanged()

                // Only a change made on another screen triggers a write here. A plain refresh just
                // closes the loading dialog.
                if (mAddSuccess || mEditSuccess || mDelSuccess) {
                    BleCmd.NOT_DISTURB_PERIOD_SET_1.byteArray = HexUtil.generateNotDisturbPeriodCmd(1, mNotDisturbList)
                    sendCmdMsg(BleCmd.NOT_DISTURB_PERIOD_SET_1)
                } else {
                    dismissCmdLoadingDialog()
                }
            }
            BleCmd.NOT_DISTURB_PERIOD_SET_1 -> {
                BleCmd.NOT_DISTURB_PERIOD_SET_2.byteArray = HexUtil.generateNotDisturbPeriodCmd(2, mNotDisturbList)
                sendCmdMsg(BleCmd.NOT_DISTURB_PERIOD_SET_2)
            }
            BleCmd.NOT_DISTURB_PERIOD_SET_2 -> {
                // The toast shows only for writes started by a switch toggle, because the
                // event-driven writes have a flag set at this point.
                if (!mAddSuccess && !mEditSuccess && !mDelSuccess) {
                    showToast("设置成功")
                }
                mAddSuccess = false
                mEditSuccess = false
                mDelSuccess = false
                // Re-reading after the write refreshes the switch states. With the flags now
                // cleared, the read ends without another write.
                sendCmdMsg(BleCmd.NOT_DISTURB_PERIOD_GET_1)
            }
            else -> {

            }
        }
    }

    private fun generateNotDisturbItem(msg: ByteArray, i: Int): NotDisturb {
        // Each period occupies four bytes starting at i*4. For example, i = 2 reads msg[8] to
        // msg[11] as start hour, start minute, end hour and end minute.
        val startHour = HexUtil.byte2int(msg[i * 4])
        val startMin = HexUtil.byte2int(msg[i * 4 + 1])
        val endHour = HexUtil.byte2int(msg[i * 4 + 2])
        val endMin = HexUtil.byte2int(msg[i * 4 + 3])
        // Values below 10 get a leading zero, so hour 7 and minute 5 become "07:05". This matches
        // the time strings the list entries are compared against.
        val time1 = (if (startHour < 10) "0$startHour" else "$startHour") + ":" + if (startMin < 10) "0$startMin" else "$startMin"
        val time2 = (if (endHour < 10) "0$endHour" else "$endHour") + ":" + if (endMin < 10) "0$endMin" else "$endMin"
        L.d("时间段->$time1-$time2")
        return NotDisturb(time1, time2)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Showing the fragment again repeats the whole server load and device read.
        if (!hidden) {
            loadData(API.GET_STATIC_TIME, true)
        }
    }
}
