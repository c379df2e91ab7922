/*
 * Shows the profile of the child tied to the device passed in the launching intent, fetches the
 * stored student details and lets the user edit and save them. init reads the device, binds the
 * views and listeners, then requests GET_STUDENT_INFO_BY_ID. Requests are started with loadData,
 * initParams supplies each API's parameters, and disposeResult handles each reply by API. The
 * province, city and grade pickers each fetch a list and then open a bottom dialog whose callback
 * writes into the m* fields, which are what UPDATE_STUDENT_INFO sends. mEditStatus, applied
 * through updateLayout, switches between read-only and edit modes, and a successful save returns
 * to read-only.
 */
package com.ralnenex.app.activity

import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView

import com.ralnenex.app.F
import com.ralnenex.app.R
import com.ralnenex.app.constants.API
import com.ralnenex.app.constants.API.*
import com.ralnenex.app.dialog.SelectGradeDialog
import com.ralnenex.app.dialog.SelectRegionDialog
import com.ralnenex.app.model.ChildOpEvent
import com.ralnenex.app.model.Device
import com.ralnenex.app.model.Grade
import com.ralnenex.app.model.MParam
import com.ralnenex.app.result.Result
import com.ralnenex.app.result.ResultGetChild
import com.ralnenex.app.result.ResultGetGrade
import com.ralnenex.app.result.ResultGetRegion
import com.ralnenex.common.view.MyToast

import de.greenrobot.event.EventBus

class ChildDetailActivity : DataLoadActivity(), View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    /**
     * Read from the "device" parcelable extra and left null when the intent has no extras;
     * supplies the avatar, the glass name and the studentId sent with requests.
     */
    private var mDevice: Device? = null
    /**
     * False is the read-only mode the screen starts in; true shows the save button and enables the
     * gender radios, the pickers and the text fields.
     */
    private var mEditStatus: Boolean = false

    private lateinit var mImgAvatar: ImageView
    private lateinit var mTvGlassName: TextView
    private lateinit var mRgGender: RadioGroup
    private lateinit var mTvProvince: TextView
    private lateinit var mTvCity: TextView
    private lateinit var mEtSchool: EditText
    private lateinit var mTvGrade: TextView
    private lateinit var mEtNickname: EditText
    private lateinit var mLlEdit: View
    private lateinit var mLlSave: View

    override fun getLayoutResID() = R.layout.activity_child_detail

    override fun init() {
        loadExtraData()
        initView()
        setListener()

        loadData(GET_STUDENT_INFO_BY_ID, false)
    }

    private fun loadExtraData() {
        val bundle = intent.extras
        if (bundle != null)
            mDevice = bundle.getParcelable("device")
    }

    private fun initView() {
        mImgAvatar = findViewById(R.id.child_detail_img_avatar)
        mTvGlassName = findViewById(R.id.child_detail_tv_glass_name)
        mRgGender = findViewById(R.id.child_detail_rg_gender)
        // Starts disabled to match the initial read-only mode; updateLayout re-enables the radios
        // when editing starts.
        setRadioGroupEnable(false)
        // Takes half of the display width left after the y184 dimension and scales it by 187/345.
        // For example, 1000 px remaining gives 500 / 345 * 187 = 271.0, so the height is 271 px.
        val height = (F.mDisplayWidth - resources.getDimensionPixelSize(R.dimen.y184)) / 2 / 345.0 * 187.0
        val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                height.toInt()
        ).apply {
            setMargins(
                    resources.getDimensionPixelSize(R.dimen.x80),
                    resources.getDimensionPixelSize(R.dimen.y20),
                    resources.getDimensionPixelSize(R.dimen.x80),
                    0
            )
        }
        mRgGender.layoutParams = params
        mTvProvince = findViewById(R.id.child_detail_tv_province)
        mTvCity = findViewById(R.id.child_detail_tv_city)
        mEtSchool = findViewById(R.id.child_detail_et_school)
        mTvGrade = findViewById(R.id.child_detail_tv_grade)
        mEtNickname = findViewById(R.id.child_detail_et_nickname)
        mLlEdit = findViewById(R.id.child_detail_ll_edit)
        mLlSave = findViewById(R.id.child_detail_ll_save)

        // Any sex other than 0 falls to the girl avatar.
        mDevice?.let {
            mImgAvatar.setImageResource(
                    if (mDevice?.sex == 0) R.mipmap.img_child_avatar_boy
                    else R.mipmap.img_child_avatar_girl
            )
            mTvGlassName.text = mDevice?.glassName
        }
    }

    private fun setListener() {
        // Province, city and grade are left out here, because their click listeners are attached
        // only while editing, in updateLayout.
        val ids = intArrayOf(
                R.id.btn_back,
                R.id.child_detail_btn_more,
                R.id.child_detail_ll_edit,
                R.id.child_detail_ll_save
        )
        for (id in ids)
            findViewById<View>(id).setOnClickListener(this)

        mRgGender.setOnCheckedChangeListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_back -> finish()

            R.id.child_detail_btn_more -> {
            }

            R.id.child_detail_ll_edit -> {
                mEditStatus = true
                updateLayout()
            }

            R.id.child_detail_ll_save -> checkBeforeSave()

            R.id.child_detail_tv_province -> loadData(GET_PROVINCE, true)

            // The city list is looked up with mProvince as its keywords, so a province must be
            // chosen first.
            R.id.child_detail_tv_city -> {
                if (TextUtils.isEmpty(mProvince)) {
                    showToast("请选择省份")
                    return
                }
                loadData(GET_CITIES, true)
            }

            R.id.child_detail_tv_grade -> loadData(GRADE_INFOS, true)
        }
    }

    private fun showSelectProvinceDialog(data: ArrayList<String>) {
        val dialog = SelectRegionDialog(this)
        dialog.setData("选择省份", data)
        dialog.setOnSelectRegionListener(object : SelectRegionDialog.OnSelectRegionListener {
            override fun onSelectRegion(region: String) {
                // Choosing a different province clears the city, since the old city belongs to the
                // previous list; picking the same province keeps it.
                if (region != mProvince) {
                    mProvince = region
                    mTvProvince.text = region
                    mCity = ""
                    mTvCity.text = ""
                }
            }
        })
        // Stretches the dialog to the full display width and anchors it at the bottom; if the
        // window is null, these steps do nothing.
        val params = dialog.window?.attributes
        params?.apply {
            width = F.mDisplayWidth
        }
        dialog.window?.attributes = params
        dialog.window?.setGravity(Gravity.BOTTOM)
        dialog.show()
    }

    /**
     * Current form values, filled from the server reply, changed by the pickers or read from the
     * edit texts at save, and sent as-is by initParams.
     */
    private var mProvince: String = ""
    private var mCity: String = ""
    private var mSchool: String = ""
    private var mGrade: String = ""
    private var mNickname: String = ""

    private fun showSelectCityDialog(data: ArrayList<String>) {
        val dialog = SelectRegionDialog(this)
        dialog.setData("选择城市", data)
        dialog.setOnSelectRegionListener(object : SelectRegionDialog.OnSelectRegionListener {
            override fun onSelectRegion(region: String) {
                mCity = region
                mTvCity.text = region
            }
        })
        val params = dialog.window?.attributes
        params?.apply {
            width = F.mDisplayWidth
        }
        dialog.window?.attributes = params
        dialog.window?.setGravity(Gravity.BOTTOM)
        dialog.show()
    }

    private fun showSelectGradeDialog(data: ArrayList<Grade>) {
        val dialog = SelectGradeDialog(this)
        dialog.setData(data)
        dialog.setOnSelectGradeListener(object : SelectGradeDialog.OnSelectGradeListener {
            override fun onSelectGrade(grade: Grade?) {
                // A null grade becomes the empty string, which checkBeforeSave then rejects.
                mGrade = grade?.name ?: ""
                mTvGrade.text = mGrade
            }
        })
        val params = dialog.window?.attributes
        params?.apply {
            width = F.mDisplayWidth
        }
        dialog.window?.attributes = params
        dialog.window?.setGravity(Gravity.BOTTOM)
        dialog.show()
    }

    /**
     * Copies the two text fields into the m* fields first so that initParams sends what is on
     * screen. The checks run in the order region, school, grade, nickname; the first that fails
     * shows its toast and no request is made.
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
        loadData(UPDATE_STUDENT_INFO, true)
    }

    /**
     * Applies mEditStatus to the whole screen: it swaps the edit and save buttons, enables or
     * disables the gender radios, and attaches or removes the picker listeners and text focus.
     */
    private fun updateLayout() {
        mLlEdit.visibility = if (mEditStatus) View.GONE else View.VISIBLE
        mLlSave.visibility = if (mEditStatus) View.VISIBLE else View.GONE
        setRadioGroupEnable(mEditStatus)
        val ids = intArrayOf(
                R.id.child_detail_tv_province,
                R.id.child_detail_tv_city,
                R.id.child_detail_tv_grade
        )
        for (id in ids)
            // Passing null removes the listener, so the pickers do not react to taps in read-only
            // mode.
            findViewById<View>(id).setOnClickListener(if (mEditStatus) this else null)
        if (mEditStatus) {
            mEtSchool.isFocusable = true
            mEtSchool.isFocusableInTouchMode = true
            mEtSchool.requestFocus()
            mEtNickname.isFocusable = true
            mEtNickname.isFocusableInTouchMode = true
            mEtNickname.requestFocus()

            showSoftInput(mEtSchool)
        } else {
            // The keyboard is hidden before the fields lose focus and focusability, which keeps
            // them from taking input while read-only.
            hideSoftInput()
            mEtSchool.isFocusable = false
            mEtSchool.isFocusableInTouchMode = false
            mEtSchool.clearFocus()
            mEtNickname.isFocusable = false
            mEtNickname.isFocusableInTouchMode = false
            mEtNickname.clearFocus()
        }
    }

    /**
     * Toggles each radio button, not the group itself, so the buttons ignore taps when disabled.
     */
    private fun setRadioGroupEnable(enable: Boolean) {
        val count = mRgGender.childCount
        for (index in 0 until count) {
            val child = mRgGender.getChildAt(index)
            child.isEnabled = enable
        }
    }

    /**
     * 0 means boy and 1 means girl, matching the avatar rule. The value is also set when
     * disposeResult calls check(), which fires this listener with the loaded value.
     */
    private var mSex: Int = 0
    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        when (checkedId) {
            R.id.child_detail_rb_boy -> mSex = 0
            R.id.child_detail_rb_girl -> mSex = 1
        }
    }

    /**
     * Adds request parameters for each API. GET_PROVINCE gets none, and GET_CITIES sends only the
     * chosen province, without a token.
     */
    override fun initParams(param: MParam) {
        when (param.api) {
            GET_STUDENT_INFO_BY_ID -> {
                param.addParam("token", F.mUser.token)
                param.addParam("studentId", mDevice?.studentId.toString())
            }

            GET_CITIES -> {
                param.addParam("keywords", mProvince)
            }

            GRADE_INFOS -> {
                param.addParam("token", F.mUser.token)
            }

            UPDATE_STUDENT_INFO -> {
                param.addParam("token", F.mUser.token)
                param.addParam("stuId", mDevice?.studentId.toString())
                param.addParam("province", mProvince)
                param.addParam("city", mCity)
                param.addParam("school", mSchool)
                param.addParam("grade", mGrade)
                param.addParam("sex", mSex)
                param.addParam("glassesName", mNickname)
            }

            else -> {
            }
        }
    }

    override fun disposeResult(api: API, response: String?) {
        // A null response is treated as a failed request, and only the generic error toast is
        // shown.
        if (response == null) {
            MyToast.showImgAndTextToast(this, R.mipmap.img_tip_error, R.string.request_error)
            return
        }

        when (api) {
            GET_STUDENT_INFO_BY_ID -> {
                val result = response.fromJson(ResultGetChild::class.java)
                if (!result.isSuccess) {
                    showToast(result.msg)
                    return
                }
                // When data is null, the fields and views keep their current values. mSex is set
                // before check() so that the radio and the field agree.
                result.data?.let {
                    mSex = it.sex
                    mRgGender.check(if (mSex == 0) R.id.child_detail_rb_boy else R.id.child_detail_rb_girl)
                    mProvince = it.province
                    mTvProvince.text = mProvince
                    mCity = it.city
                    mTvCity.text = mCity
                    mSchool = it.school
                    mEtSchool.setText(mSchool)
                    mGrade = it.grade
                    mTvGrade.text = mGrade
                    mNickname = it.glassesName
                    mEtNickname.setText(mNickname)
                }
            }

            GET_PROVINCE -> {
                val result = response.fromJson(ResultGetRegion::class.java)
                if (!result.isSuccess) {
                    showToast(result.msg)
                    return
                }
                // The dialog opens only after a successful reply, so each tap on the province row
                // fetches the list again.
                showSelectProvinceDialog(result.data)
            }

            GET_CITIES -> {
                val result = response.fromJson(ResultGetRegion::class.java)
                if (!result.isSuccess) {
                    showToast(result.msg)
                    return
                }
                showSelectCityDialog(result.data)
            }

            GRADE_INFOS -> {
                val result = response.fromJson(ResultGetGrade::class.java)
                if (!result.isSuccess) {
                    showToast(result.msg)
                    return
                }
                // Grade results arrive in datas rather than data, unlike the region results.
                showSelectGradeDialog(result.datas)
            }

            UPDATE_STUDENT_INFO -> {
                val result = response.fromJson(Result::class.java)
                if (!result.isSuccess) {
                    showToast(result.msg)
                    return
                }
                // Only after the server accepts the save does the screen go back to read-only, and
                // it then posts ChildOpEvent on the default EventBus for any subscriber.
                mEditStatus = false
                updateLayout()
                EventBus.getDefault().post(ChildOpEvent())
            }

            else -> {
            }
        }
    }
}
