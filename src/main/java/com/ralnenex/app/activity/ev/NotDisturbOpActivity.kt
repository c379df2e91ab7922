/*
 * Screen for adding a new do-not-disturb time period to a device, or editing or deleting an
 * existing one. `init` reads the extras first, then builds the views, then attaches listeners;
 * `initView` depends on the add flag and the period list already being loaded. Four hour and
 * minute pickers feed the zero-padded string fields `mStartHour`, `mStartMinute`, `mEndHour` and
 * `mEndMinute`. Saving checks the name, the time order and overlap with the other periods, then
 * calls `loadData`. `initParams` builds the request from the same string fields, and
 * `disposeResult` reports the outcome, posting an EventBus event and finishing on success.
 */
package com.ralnenex.app.activity.ev

import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.ralnenex.app.F
import com.ralnenex.app.R
import com.ralnenex.app.activity.DataLoadActivity
import com.ralnenex.app.constants.API
import com.ralnenex.app.dialog.NotDisturbNameDialog
import com.ralnenex.app.model.Device
import com.ralnenex.app.model.MParam
import com.ralnenex.app.model.NotDisturb
import com.ralnenex.app.model.NotDisturbAddEvent
import com.ralnenex.app.model.NotDisturbDelEvent
import com.ralnenex.app.model.NotDisturbEditEvent
import com.ralnenex.app.result.Result
import com.ralnenex.app.view.HourPickerView
import com.ralnenex.app.view.MinutePickerView
import com.ralnenex.common.dialog.OnHintListener
import com.ralnenex.common.dialog.OnNewClickListener
import com.ralnenex.common.util.NumberParser
import com.ralnenex.common.view.MyToast
import de.greenrobot.event.EventBus

class NotDisturbOpActivity : DataLoadActivity(), View.OnClickListener {
    private lateinit var mTvTitle: TextView

    private lateinit var mPvStartHour: HourPickerView
    private lateinit var mPvStartMinute: MinutePickerView
    private lateinit var mPvEndHour: HourPickerView
    private lateinit var mPvEndMinute: MinutePickerView

    private lateinit var mTvName: TextView

    private lateinit var mLlDelete: View

    private var mDevice: Device? = null
    /**
     * Index into `mNotDisturbList` of the period being edited; it is only read when
     * `mNotDisturbAdd` is false.
     */
    private var mNotDisturbPos = 0
    private var mNotDisturb: NotDisturb? = null
    private var mNotDisturbAdd = false
    /**
     * These four strings always hold list entries such as "07" or "30". They are used both to
     * build the request's "HH:mm" values and to compute minute counts for validation.
     */
    private var mStartHour = ""
    private var mStartMinute = ""
    private var mEndHour = ""
    private var mEndMinute = ""
    private var mName = ""
    /**
     * Copy of every saved period passed in by the caller. It supplies the entry being edited and
     * the periods that `isPeriodValid` checks against.
     */
    private val mNotDisturbList: MutableList<NotDisturb> = ArrayList()
    private val hourList: MutableList<String> = ArrayList()
    private val minuteList: MutableList<String> = ArrayList()

    override fun init() {
        loadExtraData()
        initView()
        setListener()
    }

    private fun loadExtraData() {
        val b = intent.extras
        if (b != null) {
            mDevice = b.getParcelable("device")
            mNotDisturbPos = b.getInt("not_disturb_pos", 0)
            mNotDisturbAdd = b.getBoolean("not_disturb_add", false)
            val l = b.getParcelableArrayList<NotDisturb>("not_disturb_list")
            // With a missing or empty list nothing is added, so the overlap check has nothing to
            // compare against and passes.
            if (l != null && !l.isEmpty()) {
                mNotDisturbList.addAll(l)
            }
        }
    }

    private fun initView() {
        mTvTitle = findViewById(R.id.not_disturb_op_tv_title)
        mTvTitle.text = if (mNotDisturbAdd) "添加时间段" else "编辑时间段"

        mPvStartHour = findViewById(R.id.not_disturb_op_pv_start_hour)
        mPvStartMinute = findViewById(R.id.not_disturb_op_pv_start_minute)
        mPvEndHour = findViewById(R.id.not_disturb_op_pv_end_hour)
        mPvEndMinute = findViewById(R.id.not_disturb_op_pv_end_minute)

        // Zero-padded so that each entry's index equals its numeric value, e.g. index 7 holds
        // "07". `setSelectHourMinute` relies on this when it indexes the lists by number.
        for (i in 0..23) {
            hourList.add(if (i < 10) "0$i" else "$i")
        }
        for (i in 0..59) {
            minuteList.add(if (i < 10) "0$i" else "$i")
        }
        mPvStartHour.setData(hourList)
        mPvStartMinute.setData(minuteList)
        mPvEndHour.setData(hourList)
        mPvEndMinute.setData(minuteList)
        // Default period of 07:00 to 07:30 for add mode; edit mode overrides it below with the
        // stored times.
        setSelectHourMinute(7, 0, 7, 30)

        mTvName = findViewById(R.id.not_disturb_op_tv_name)
        mLlDelete = findViewById(R.id.not_disturb_op_ll_delete)
        mLlDelete.visibility = if (mNotDisturbAdd) View.GONE else View.VISIBLE
        if (!mNotDisturbAdd) {
            // The same object is skipped by reference to `mNotDisturb` in `isPeriodValid`, so an
            // edited period is not compared with its own old times.
            mNotDisturb = mNotDisturbList[mNotDisturbPos]
            if (mNotDisturb != null) {
                mName = mNotDisturb!!.name ?: ""
                mTvName.text = mName
                val start = mNotDisturb!!.start
                val end = mNotDisturb!!.end
                if (start != null && end != null) {
                    // Stored times are expected as "HH:mm", e.g. "22:30" gives hour 22 and minute
                    // 30. These then select index 22 and index 30 in the pickers.
                    val s = start.split(":")
                    val e = end.split(":")
                    setSelectHourMinute(
                        NumberParser.parseInt(s[0]),
                        NumberParser.parseInt(s[1]),
                        NumberParser.parseInt(e[0]),
                        NumberParser.parseInt(e[1])
                    )
                }
            }
        }
    }

    /**
     * Moves each picker and writes the matching list string into its field, so the fields agree
     * with the pickers before any user selection. Arguments must lie in 0..23 for hours and 0..59
     * for minutes, because they index the lists directly.
     */
    private fun setSelectHourMinute(startHour: Int, startMinute: Int, endHour: Int, endMinute: Int) {
        mPvStartHour.setSelected(startHour)
        mStartHour = hourList[startHour]
        mPvStartMinute.setSelected(startMinute)
        mStartMinute = minuteList[startMinute]
        mPvEndHour.setSelected(endHour)
        mEndHour = hourList[endHour]
        mPvEndMinute.setSelected(endMinute)
        mEndMinute = minuteList[endMinute]
    }

    private fun setListener() {
        val ids = intArrayOf(
            R.id.btn_back,
            R.id.not_disturb_op_rl_name,
            R.id.not_disturb_op_ll_save,
            R.id.not_disturb_op_ll_delete
        )
        for (i in ids.indices) {
            findViewById<View>(ids[i]).setOnClickListener(this)
        }

        // Each picker listener overwrites its field with the selected item's text, so save and the
        // request always use the latest choice.
        mPvStartHour.setOnSelectListener(object : HourPickerView.OnSelectListener {
            override fun onSelect(text: String) {
                mStartHour = text
            }
        })
        mPvStartMinute.setOnSelectListener(object : MinutePickerView.OnSelectListener {
            override fun onSelect(text: String) {
                mStartMinute = text
            }
        })
        mPvEndHour.setOnSelectListener(object : HourPickerView.OnSelectListener {
            override fun onSelect(text: String) {
                mEndHour = text
            }
        })
        mPvEndMinute.setOnSelectListener(object : MinutePickerView.OnSelectListener {
            override fun onSelect(text: String) {
                mEndMinute = text
            }
        })
    }

    /**
     * Back, name, save and delete taps are routed here. These views were registered in
     * `setListener`.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_back -> {
                finish()
            }
            R.id.not_disturb_op_rl_name -> showNotDisturbNameDialog()
            R.id.not_disturb_op_ll_save -> {
                checkBeforeSave()
            }
            R.id.not_disturb_op_ll_delete -> showConfirmDeleteDialog()
        }
    }

    /**
     * The dialog opens pre-filled with the current name. Its callback updates both `mName`, which
     * the save check and request use, and the visible label. The window is widened to
     * `F.mDisplayWidth` and centred.
     */
    private fun showNotDisturbNameDialog() {
        val notDisturbNameDialog = NotDisturbNameDialog(this)
        notDisturbNameDialog.setNameTxt(mName)
        notDisturbNameDialog.setOnNotDisturbNameListener(object :
            NotDisturbNameDialog.OnNotDisturbNameListener {
            override fun onNotDisturbNameInput(name: String) {
                mName = name
                mTvName.text = name
            }
        })
        val dialogWindow = notDisturbNameDialog.window
        val lp = dialogWindow?.attributes
        lp?.width = F.mDisplayWidth
        dialogWindow?.attributes = lp
        dialogWindow?.setGravity(Gravity.CENTER)
        notDisturbNameDialog.show()
    }

    /**
     * Converts both ends to minutes since midnight, e.g. 07:00 is 420 and 07:30 is 450. The checks
     * run in order: empty name, then start after end, then overlap. Equal start and end pass the
     * order check. A period crossing midnight, such as 22:00 to 06:00 (1320 > 360), is rejected.
     * Only when all checks pass is the add or edit API requested.
     */
    private fun checkBeforeSave() {
        val s2 = getMinutesCnt(mStartHour, mStartMinute)
        val e2 = getMinutesCnt(mEndHour, mEndMinute)
        when {
            TextUtils.isEmpty(mName) -> {
                showToast("请输入名称")
            }
            s2 > e2 -> {
                showToast("开始时间应早于结束时间")
            }
            !isPeriodValid(s2, e2) -> {
                showToast("选择的时间段与已设置的有重复")
            }
            else -> {
                loadData(
                        if (mNotDisturbAdd) API.SET_STATIC_TIME else API.EDIT_STATIC_TIME_BY_BLE_ADDRESS,
                        true)
            }
        }
    }

    // The chosen period must not overlap any other saved period
    private fun isPeriodValid(s2: Int, e2: Int): Boolean {
        // `ok` starts true and, once false, is never set back, so one clash decides the result.
        // Entries whose start or end is null are ignored.
        var ok = true
        for (notDisturb in mNotDisturbList) {
            // In edit mode the period being edited is compared with `==` and skipped.
            if (!mNotDisturbAdd && mNotDisturb == notDisturb) continue
            val start = notDisturb.start
            val end = notDisturb.end
            if (start != null && end != null) {
                val s = start.split(":")
                val e = end.split(":")
                val s1 = getMinutesCnt(s[0], s[1])
                val e1 = getMinutesCnt(e[0], e[1])
                // Two periods are disjoint only if the new one starts strictly after the other
                // ends or ends strictly before it starts. Touching ends therefore count as a
                // clash. For example, against 07:00–07:30 (420–450), the period 07:30–08:00
                // (450–480) fails both tests and is rejected.
                if (ok) ok = (s2 > e1 || e2 < s1)
            }
        }
        return ok
    }

    /**
     * Minutes since midnight, e.g. "22" and "30" give 22 * 60 + 30 = 1350.
     */
    private fun getMinutesCnt(hour: String, minute: String): Int {
        return NumberParser.parseInt(hour) * 60 + NumberParser.parseInt(minute)
    }

    /**
     * Only the right-hand button sends the delete request; the left one does nothing and just lets
     * the dialog close.
     */
    private fun showConfirmDeleteDialog() {
        showNewAlertsDialog("删除免打扰设置？",
                "否", "是",
                object : OnNewClickListener {
                    override fun onRightClick() {
                        loadData(API.DEL_STATIC_TIME_BY_BLE_ADDRESS, true)
                    }

                    override fun onLeftClick() {}
                })
    }

    /**
     * The token is always added. Add sends the device BLE address, while edit and delete identify
     * the period by `mNotDisturb`'s id. Start and end are rebuilt as "HH:mm" from the string
     * fields, and type is sent as 0.
     */
    override fun initParams(param: MParam) {
        param.addParam("token", F.mUser.token)
        when (param.api) {
            API.SET_STATIC_TIME -> {
                // If no device was passed, an empty address is sent.
                val bleDress = mDevice?.bleDress ?: ""
                param.addParam("bleAddress", bleDress)
                param.addParam("name", mName)
                param.addParam("start", "$mStartHour:$mStartMinute")
                param.addParam("end", "$mEndHour:$mEndMinute")
                param.addParam("type", 0)
            }
            API.EDIT_STATIC_TIME_BY_BLE_ADDRESS -> {
                param.addParam("id", mNotDisturb!!.id)
                param.addParam("name", mName)
                param.addParam("start", "$mStartHour:$mStartMinute")
                param.addParam("end", "$mEndHour:$mEndMinute")
                param.addParam("type", 0)
            }
            API.DEL_STATIC_TIME_BY_BLE_ADDRESS -> param.addParam("id", mNotDisturb!!.id)
            else -> {}
        }
    }

    /**
     * A null response only shows an error toast and keeps the screen open. Otherwise the body is
     * parsed as a `Result`. On success a hint is shown, and when it is acknowledged the matching
     * add, edit or delete event is posted before finishing. On failure the server's message is
     * shown and the screen stays.
     */
    override fun disposeResult(api: API, response: String?) {
        if (response == null) {
            MyToast.showImgAndTextToast(
                this,
                R.mipmap.img_tip_error,
                R.string.request_error
            )
        } else {
            when (api) {
                API.SET_STATIC_TIME -> {
                    val result = fromJson(response, Result::class.java)
                    if (result.isSuccess) {
                        showNewHintDialog("添加成功", object : OnHintListener {
                            override fun onHint() {
                                EventBus.getDefault().post(NotDisturbAddEvent())
                                finish()
                            }
                        })
                    } else {
                        showNewHintDialog(result.msg)
                    }
                }
                API.EDIT_STATIC_TIME_BY_BLE_ADDRESS -> {
                    val r = fromJson(response, Result::class.java)
                    if (r.isSuccess) {
                        showNewHintDialog("编辑成功", object : OnHintListener {
                            override fun onHint() {
                                EventBus.getDefault().post(NotDisturbEditEvent())
                                finish()
                            }
                        })
                    } else {
                        showNewHintDialog(r.msg)
                    }
                }
                API.DEL_STATIC_TIME_BY_BLE_ADDRESS -> {
                    val re = fromJson(response, Result::class.java)
                    if (re.isSuccess) {
                        showNewHintDialog("删除成功", object : OnHintListener {
                            override fun onHint() {
                                EventBus.getDefault().post(NotDisturbDelEvent())
                                finish()
                            }
                        })
                    } else {
                        showNewHintDialog(re.msg)
                    }
                }
                else -> {
                }
            }
        }
    }

    /**
     * Layout holding the title, four pickers, the name row and the save and delete views looked up
     * in `initView`.
     */
    override fun getLayoutResID(): Int {
        return R.layout.activity_not_disturb_op
    }
}
