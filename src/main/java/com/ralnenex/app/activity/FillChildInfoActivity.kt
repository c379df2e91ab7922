/*
 * Collects a child's profile (gender, province, city, school, grade and nickname) and then opens a
 * device connection screen for that child. On each resume the screen fetches the user's device
 * list and keeps only entries without a bleDress; these appear in a collapsible list. Picking an
 * entry loads that student's details into the form. Province, city and grade options are fetched
 * from the server and shown in bottom dialogs. initParams supplies the request parameters for each
 * API and disposeResult parses each response. Saving either reuses the loaded student or binds a
 * new one, and any DeviceOpEvent posted on EventBus closes the screen.
 */
package com.ralnenex.app.activity

import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ralnenex.app.F
import com.ralnenex.app.R
import com.ralnenex.app.activity.ev.DeviceEVConnectActivity
import com.ralnenex.app.activity.td.DeviceTDConnectActivity
import com.ralnenex.app.adapter.ChildExistAdapter
import com.ralnenex.app.constants.API
import com.ralnenex.app.dialog.SelectGradeDialog
import com.ralnenex.app.dialog.SelectRegionDialog
import com.ralnenex.app.model.Child
import com.ralnenex.app.model.Device
import com.ralnenex.app.model.DeviceOpEvent
import com.ralnenex.app.model.Grade
import com.ralnenex.app.model.MParam
import com.ralnenex.app.result.ResultBindStudent
import com.ralnenex.app.result.ResultDeviceList
import com.ralnenex.app.result.ResultGetChild
import com.ralnenex.app.result.ResultGetGrade
import com.ralnenex.app.result.ResultGetRegion
import com.ralnenex.common.view.MyToast

import de.greenrobot.event.EventBus

class FillChildInfoActivity : DataLoadActivity(), View.OnClickListener,
    RadioGroup.OnCheckedChangeListener, ChildExistAdapter.OnChildExistActionListener {
    private lateinit var mImgChildrenFlag: ImageView
    private lateinit var mLlChildrenContent: View
    private lateinit var mRvChildren: RecyclerView
    private lateinit var mRgGender: RadioGroup
    private lateinit var mTvProvince: TextView
    private lateinit var mTvCity: TextView
    private lateinit var mEtSchool: EditText
    private lateinit var mTvGrade: TextView
    private lateinit var mEtNickname: EditText
    /**
     * Whether the existing-children list is expanded; each tap on the header flips it and swaps
     * the arrow icon.
     */
    private var mChildrenExpand = false
    /**
     * Read from the "device_type" extra: 0 leads to DeviceEVConnectActivity, 1 to
     * DeviceTDConnectActivity, and any other value makes switch2Next do nothing.
     */
    private var mDeviceType = 0
    /**
     * 0 means boy and 1 means girl, matching the two radio buttons and the "sex" request
     * parameter.
     */
    private var mSex = 0
    /**
     * Cleared and refilled in place on each device-list response, then the adapter is notified,
     * rather than being replaced with a new list.
     */
    private val mChildExistList = ArrayList<Device>()
    private lateinit var mChildExistAdapter: ChildExistAdapter
    /**
     * These fields mirror the form; school and nickname are copied from their EditTexts only when
     * save is pressed.
     */
    private var mProvince = ""
    private var mCity = ""
    private var mSchool = ""
    private var mGrade = ""
    private var mNickname = ""
    /**
     * Student id of the entry tapped in the list, sent as "studentId" in GET_STUDENT_INFO_BY_ID.
     */
    private var mStudentId = ""
    /**
     * Last child loaded from the server; sameWithExistChild compares the form against it.
     */
    private var mChildExist: Child? = null
    /** The student id of [mChildExist], the child whose details fill the form. */
    private var mChildExistId = ""

    override fun getLayoutResID() = R.layout.activity_fill_child_info

    /**
     * Extras are read first so mDeviceType is set, and views are bound before setListener uses
     * mRgGender and mChildExistAdapter.
     */
    override fun init() {
        loadExtraData()
        initView()
        setListener()
    }

    private fun loadExtraData() {
        val extras = intent.extras
        if (null != extras) {
            mDeviceType = extras.getInt("device_type", 0)
        }
    }

    private fun initView() {
        mImgChildrenFlag = findViewById(R.id.fill_child_info_img_children_flag)
        mLlChildrenContent = findViewById(R.id.fill_child_info_ll_children_content)
        mRvChildren = findViewById(R.id.fill_child_info_rv_children)
        mRvChildren.layoutManager = LinearLayoutManager(this)
        mChildExistAdapter = ChildExistAdapter(this, mChildExistList)
        mRvChildren.adapter = mChildExistAdapter
        mRgGender = findViewById(R.id.fill_child_info_rg_gender)
        // Height of the gender picker keeps a 345:187 ratio to half the usable width
        val height = ((F.mDisplayWidth - resources.getDimensionPixelSize(R.dimen.y224)) / 2
            / 345.0 * 187).toInt()
        val genderParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, height
        )
        genderParams.setMargins(
            resources.getDimensionPixelSize(R.dimen.x100),
            resources.getDimensionPixelSize(R.dimen.y30),
            resources.getDimensionPixelSize(R.dimen.x100), 0
        )
        mRgGender.layoutParams = genderParams
        mTvProvince = findViewById(R.id.fill_child_info_tv_province)
        mTvCity = findViewById(R.id.fill_child_info_tv_city)
        mEtSchool = findViewById(R.id.fill_child_info_et_school)
        mTvGrade = findViewById(R.id.fill_child_info_tv_grade)
        mEtNickname = findViewById(R.id.fill_child_info_et_nickname)
    }

    private fun setListener() {
        // Text fields become focusable only once they are touched
        intArrayOf(R.id.fill_child_info_et_school, R.id.fill_child_info_et_nickname).forEach { id ->
            findViewById<EditText>(id).setOnTouchListener { v, _ ->
                v.isFocusable = true
                v.isFocusableInTouchMode = true
                // Returning false lets the touch continue to the normal EditText handling, so the
                // same tap can still place the cursor.
                false
            }
        }
        intArrayOf(R.id.btn_back, R.id.fill_child_info_ll_children, R.id.fill_child_info_tv_province,
            R.id.fill_child_info_tv_city, R.id.fill_child_info_tv_grade,
            R.id.fill_child_info_ll_save).forEach { id ->
            findViewById<View>(id).setOnClickListener(this)
        }
        mRgGender.setOnCheckedChangeListener(this)
        mChildExistAdapter.setOnChildExistActionListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_back -> finish()
            R.id.fill_child_info_ll_children -> {
                mChildrenExpand = !mChildrenExpand
                mImgChildrenFlag.setImageResource(
                    if (mChildrenExpand) R.mipmap.ic_arrow_up
                    else R.mipmap.ic_arrow_down
                )
                mLlChildrenContent.visibility =
                    if (mChildrenExpand) View.VISIBLE else View.GONE
            }
            R.id.fill_child_info_tv_province -> loadData(API.GET_PROVINCE, true)
            // Cities can only be requested after a province is chosen, because GET_CITIES sends
            // mProvince as "keywords".
            R.id.fill_child_info_tv_city -> {
                if (TextUtils.isEmpty(mProvince)) {
                    showToast("请选择省份")
                } else {
                    loadData(API.GET_CITIES, true)
                }
            }
            R.id.fill_child_info_tv_grade -> loadData(API.GRADE_INFOS, true)
            R.id.fill_child_info_ll_save -> checkBeforeSave()
        }
    }

    override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
        // Ids other than the two buttons leave mSex unchanged.
        when (checkedId) {
            R.id.fill_child_info_rb_boy -> mSex = 0
            R.id.fill_child_info_rb_girl -> mSex = 1
        }
    }

    private fun showSelectProvinceDialog(pList: ArrayList<String>) {
        val dialog = SelectRegionDialog(this@FillChildInfoActivity)
        dialog.setData("选择省份", pList)
        dialog.setOnSelectRegionListener(object : SelectRegionDialog.OnSelectRegionListener {
            override fun onSelectRegion(region: String) {
                region.run {
                    // Choosing a different province clears the city, since it belonged to the old
                    // province; choosing the same one keeps it.
                    if (this != mProvince) {
                        mProvince = this
                        mTvProvince.text = this
                        mCity = ""
                        mTvCity.text = ""
                    }
                }
            }
        })
        // Each picker dialog is widened to mDisplayWidth and anchored to the bottom; the null
        // checks skip the resize when there is no window.
        val params = dialog.window?.attributes
        params?.width = F.mDisplayWidth
        dialog.window?.attributes = params
        dialog.window?.setGravity(Gravity.BOTTOM)
        dialog.show()
    }

    private fun showSelectCityDialog(cList: ArrayList<String>) {
        val dialog = SelectRegionDialog(this@FillChildInfoActivity)
        dialog.setData("选择城市", cList)
        dialog.setOnSelectRegionListener(object : SelectRegionDialog.OnSelectRegionListener {
            override fun onSelectRegion(region: String) {
                region.run {
                    mCity = this
                    mTvCity.text = this
                }
            }
        })
        val params = dialog.window?.attributes
        if (null != params) {
            params.width = F.mDisplayWidth
        }
        dialog.window?.attributes = params
        dialog.window?.setGravity(Gravity.BOTTOM)
        dialog.show()
    }

    private fun showSelectGradeDialog(gradeList: ArrayList<Grade>) {
        val dialog = SelectGradeDialog(this@FillChildInfoActivity)
        dialog.setData(gradeList)
        dialog.setOnSelectGradeListener(object : SelectGradeDialog.OnSelectGradeListener {
            override fun onSelectGrade(grade: Grade?) {
                // A null grade stores an empty string, which later fails the grade check in
                // checkBeforeSave.
                mGrade = grade?.name ?: ""
                mTvGrade.text = mGrade
            }
        })
        val params = dialog.window?.attributes
        if (null != params) {
            params.width = F.mDisplayWidth
        }
        dialog.window?.attributes = params
        dialog.window?.setGravity(Gravity.BOTTOM)
        dialog.show()
    }

    /**
     * Only the student id is kept here; the form is filled when the GET_STUDENT_INFO_BY_ID
     * response arrives.
     */
    override fun onChildExistSelect(child: Device) {
        mStudentId = child.studentId.toString()
        loadData(API.GET_STUDENT_INFO_BY_ID, true)
    }

    /**
     * Checks run in a fixed order, and only the first missing item is reported: city (which also
     * covers province), then school, grade and nickname.
     */
    private fun checkBeforeSave() {
        mSchool = mEtSchool.text.toString()
        mNickname = mEtNickname.text.toString()
        if (TextUtils.isEmpty(mProvince) || TextUtils.isEmpty(mCity)) {
            showToast("请选择城市")
            return
        }
        if (TextUtils.isEmpty(mSchool)) {
            showToast("请填写学校")
            return
        }
        if (TextUtils.isEmpty(mGrade)) {
            showToast("请选择年级")
            return
        }
        if (TextUtils.isEmpty(mNickname)) {
            showToast("请填写昵称")
            return
        }
        // If the form still equals the loaded child, that child's id is reused without a new bind
        // request; otherwise the server binds a student and returns its id.
        if (sameWithExistChild()) {
            switch2Next(mChildExistId)
        } else {
            loadData(API.BIND_STUDENT, true)
        }
    }

    /**
     * True only when a child has been loaded and all six fields match. Example: load a child, edit
     * only the nickname and save; the nickname differs, so this is false and BIND_STUDENT is sent.
     */
    private fun sameWithExistChild(): Boolean =
        null != mChildExist && (mSex == mChildExist!!.sex
                && mProvince == mChildExist!!.province
                && mCity == mChildExist!!.city
                && mSchool == mChildExist!!.school
                && mGrade == mChildExist!!.grade
                && mNickname == mChildExist!!.glassesName)

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the list is refreshed after returning from another screen.
        loadData(API.GLASSES_LIST, false)
    }

    /**
     * Requests without a branch here, such as GET_PROVINCE, go out with no added parameters.
     */
    override fun initParams(param: MParam) {
        when (param.api) {
            API.GLASSES_LIST -> param.addParam("token", F.mUser.token)
            API.GET_STUDENT_INFO_BY_ID -> {
                param.addParam("token", F.mUser.token)
                param.addParam("studentId", mStudentId)
            }
            API.GET_CITIES -> param.addParam("keywords", mProvince)
            API.GRADE_INFOS -> param.addParam("token", F.mUser.token)
            API.BIND_STUDENT -> {
                param.addParam("token", F.mUser.token)
                param.addParam("province", mProvince)
                param.addParam("city", mCity)
                param.addParam("school", mSchool)
                param.addParam("grade", mGrade)
                param.addParam("sex", mSex)
                param.addParam("glassesName", mNickname)
            }
            else -> {}
        }
    }

    override fun disposeResult(api: API, response: String?) {
        // A null response only shows the generic error toast; no state or view is changed.
        if (null == response) {
            MyToast.showImgAndTextToast(
                this@FillChildInfoActivity,
                R.mipmap.img_tip_error,
                R.string.request_error
            )
            return
        }
        when (api) {
            API.GLASSES_LIST -> {
                val result =
                    fromJson(response, ResultDeviceList::class.java)
                // Every branch stops on a failed result, showing the server's msg and leaving the
                // form and list as they were.
                if (!result.isSuccess) {
                    showToast(result.msg)
                    return
                }
                mChildExistList.clear()
                // A null or empty data list leaves mChildExistList empty, and the adapter is still
                // notified so old rows disappear.
                if (!result.data.isNullOrEmpty()) {
                    // Only devices without a bound BLE address are listed
                    result.data.filterTo(ArrayList()) { it.bleDress.isNullOrEmpty() }.run {
                        mChildExistList.addAll(this)
                    }
                }
                mChildExistAdapter.notifyDataSetChanged()
            }
            API.GET_STUDENT_INFO_BY_ID -> {
                val result =
                    fromJson(response, ResultGetChild::class.java)
                if (!result.isSuccess) {
                    showToast(result.msg)
                    return
                }
                // A null data object leaves the form untouched.
                result.data?.run {
                    mChildExist = this
                    // The id is stored together with the child, so a later unchanged save can
                    // reuse it in switch2Next.
                    mChildExistId = mStudentId
                    mSex = this.sex
                    // Any sex other than 0 checks the girl button; the check also fires
                    // onCheckedChanged, which sets mSex again from the chosen button.
                    mRgGender.check(
                        if (mSex == 0) R.id.fill_child_info_rb_boy
                        else R.id.fill_child_info_rb_girl
                    )
                    mProvince = this.province
                    mTvProvince.text = mProvince
                    mCity = this.city
                    mTvCity.text = mCity
                    mSchool = this.school
                    mEtSchool.setText(mSchool)
                    mGrade = this.grade
                    mTvGrade.text = mGrade
                    mNickname = this.glassesName
                    mEtNickname.setText(mNickname)
                }
            }
            API.GET_PROVINCE -> {
                val result =
                    fromJson(response, ResultGetRegion::class.java)
                if (!result.isSuccess) {
                    showToast(result.msg)
                    return
                }
                // The returned names go straight into the picker; nothing is stored until the user
                // selects one.
                showSelectProvinceDialog(result.data)
            }
            API.GET_CITIES -> {
                val result =
                    fromJson(response, ResultGetRegion::class.java)
                if (!result.isSuccess) {
                    showToast(result.msg)
                    return
                }
                showSelectCityDialog(result.data)
            }
            API.GRADE_INFOS -> {
                val result =
                    fromJson(response, ResultGetGrade::class.java)
                if (!result.isSuccess) {
                    showToast(result.msg)
                    return
                }
                // The grade response holds its list in datas rather than data.
                showSelectGradeDialog(result.datas)
            }
            API.BIND_STUDENT -> {
                val result =
                    fromJson(response, ResultBindStudent::class.java)
                if (!result.isSuccess) {
                    showToast(result.msg)
                    return
                }
                // The form is reset before navigating, so returning to this screen shows an empty
                // form.
                clearInput()
                switch2Next(result.studentId)
            }
            else -> {}
        }
    }

    /**
     * Checking the boy button fires onCheckedChanged, which also sets mSex to 0, so the field and
     * the radio group agree.
     */
    private fun clearInput() {
        mSex = 0
        mRgGender.check(R.id.fill_child_info_rb_boy)
        mProvince = ""
        mTvProvince.text = mProvince
        mCity = ""
        mTvCity.text = mCity
        mSchool = ""
        mEtSchool.setText(mSchool)
        mGrade = ""
        mTvGrade.text = mGrade
        mNickname = ""
        mEtNickname.setText(mNickname)
    }

    /**
     * The chosen student id goes to the next screen under the "student_id" key.
     */
    private fun switch2Next(studentId: String) {
        val bundle = Bundle()
        bundle.putString("student_id", studentId)
        when (mDeviceType) {
            0 -> switchActivity(
                DeviceEVConnectActivity::class.java, bundle
            )
            1 -> switchActivity(
                DeviceTDConnectActivity::class.java, bundle
            )
        }
    }

    /**
     * Registration here pairs with the unregister in onDestroy, so events are received only while
     * the activity exists.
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
     * The greenrobot EventBus delivers events to methods named onEventMainThread on the main
     * thread; any DeviceOpEvent closes this screen, and its contents are ignored.
     */
    @Suppress("UNUSED_PARAMETER")
    fun onEventMainThread(event: DeviceOpEvent) {
        finish()
    }
}
