/*
 * Lets the user add a child: choosing gender, province, city and grade, typing school and
 * nickname, then saving. Each picker click and the final save starts a request through loadData
 * with an API key. initParams fills that request's parameters from the current field values, and
 * disposeResult parses the reply for the same key. Region and grade replies open bottom dialogs
 * whose listeners write back into the fields. A city can only be requested once a province is set,
 * and picking a different province clears the city.
 */
package com.ralnenex.app.activity

import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import com.ralnenex.app.F
import com.ralnenex.app.R
import com.ralnenex.app.constants.API
import com.ralnenex.app.dialog.SelectGradeDialog
import com.ralnenex.app.dialog.SelectRegionDialog
import com.ralnenex.app.model.ChildOpEvent
import com.ralnenex.app.model.Grade
import com.ralnenex.app.model.MParam
import com.ralnenex.app.result.ResultBindStudent
import com.ralnenex.app.result.ResultGetGrade
import com.ralnenex.app.result.ResultGetRegion
import com.ralnenex.common.dialog.OnHintListener
import com.ralnenex.common.view.MyToast
import de.greenrobot.event.EventBus

class AddChildActivity : DataLoadActivity(), View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    /**
     * Views are bound in initView, which init runs before setListener, so the listeners always
     * find them set.
     */
    private lateinit var mRgGender: RadioGroup
    private lateinit var mTvProvince: TextView
    private lateinit var mTvCity: TextView
    private lateinit var mEtSchool: EditText
    private lateinit var mTvGrade: TextView
    private lateinit var mEtNickname: EditText

    /**
     * Values collected for the BIND_STUDENT request; an empty string means nothing has been chosen
     * or entered yet.
     */
    private var mProvince: String = ""
    private var mCity: String = ""
    private var mSchool: String = ""
    private var mGrade: String = ""
    private var mNickname: String = ""
    /**
     * Sent as "sex": 0 for the boy button, 1 for the girl button; it stays 0 until the group
     * reports a change.
     */
    private var mSex: Int = 0

    override fun init() {
        initView()
        setListener()
    }

    private fun initView() {
        mRgGender = findViewById(R.id.add_child_rg_gender)

        // height follows a 345:187 ratio of half the available width
        val lp = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    (((F.mDisplayWidth - resources.getDimensionPixelSize(R.dimen.y184)) / 2 / 345.toDouble()) * 187 ).toInt())
        // Horizontal margins come from the x80 dimension, the top margin from y20, and there is no
        // bottom margin.
        lp.setMargins(resources.getDimensionPixelSize(R.dimen.x80),
                resources.getDimensionPixelSize(R.dimen.y20),
                resources.getDimensionPixelSize(R.dimen.x80), 0)

        // Worked example: with a display width of 1080 px and y184 at 184 px, the height is (1080
        // - 184) / 2 / 345 * 187 ≈ 242.8, truncated to 242 px.
        mRgGender.layoutParams = lp

        mTvProvince = findViewById(R.id.add_child_tv_province)
        mTvCity = findViewById(R.id.add_child_tv_city)
        mEtSchool = findViewById(R.id.add_child_et_school)
        mTvGrade = findViewById(R.id.add_child_tv_grade)
        mEtNickname = findViewById(R.id.add_child_et_nickname)
    }


    private fun setListener() {
        // The touch listener makes the school and nickname fields focusable on first touch. It
        // returns false so the touch is not consumed and the EditText still handles it normally.
        var ids = intArrayOf(R.id.add_child_et_school, R.id.add_child_et_nickname)
        for (i in ids.indices) {
            findViewById<View>(ids[i]).setOnTouchListener { v, _ ->
                v.isFocusable = true
                v.isFocusableInTouchMode = true
                false
            }
        }
        // The array is reused for the click targets, which all go to onClick and are told apart by
        // view id.
        ids = intArrayOf(R.id.btn_back, R.id.add_child_tv_province, R.id.add_child_tv_city, R.id.add_child_tv_grade, R.id.add_child_ll_save)
        for (id in ids) {
            findViewById<View>(id).setOnClickListener(this)
        }
        mRgGender.setOnCheckedChangeListener(this)

    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_back -> finish()
            R.id.add_child_tv_province -> {
                loadData(API.GET_PROVINCE, true)
            }
            R.id.add_child_tv_city -> {
                // GET_CITIES sends mProvince as its "keywords" parameter, so the request is
                // blocked with a toast while no province is chosen.
                if (TextUtils.isEmpty(mProvince)) {
                    showToast("请选择省份")
                    return
                }
                loadData(API.GET_CITIES, true)
            }
            R.id.add_child_tv_grade -> {
                loadData(API.GRADE_INFOS, true)
            }
            R.id.add_child_ll_save -> checkBeforeSave()
        }
    }

    override fun onCheckedChanged(view: RadioGroup?, id: Int) {
        // Only the two known radio ids change mSex; any other id leaves the previous value in
        // place.
        when (id) {
            R.id.add_child_rb_boy -> mSex = 0
            R.id.add_child_rb_girl -> mSex = 1
        }
    }

    /**
     * Builds the province picker from the GET_PROVINCE reply.
     */
    private fun showSelectProvinceDialog(data: ArrayList<String>) {
        var dialog = SelectRegionDialog(this)
        dialog.setData("选择省份", data)
        dialog.setOnSelectRegionListener(object: SelectRegionDialog.OnSelectRegionListener{
            override fun onSelectRegion(region: String) {
                //如果选择的是当前省，则不进行任何操作，否则进行如下操作
                if (!region.equals(mProvince)) {
                    //记录当前省
                    mProvince = region;
                    //显示当前省
                    mTvProvince.text = region;
                    //清除上轮数据
                    mCity = "";
                    // Clearing the city here prevents a city from the old province being sent
                    // together with the new one.
                    mTvCity.text = "";
                }
            }

        });
        //满屏幕展现
        var lp = dialog.window?.attributes
        // The window is widened to the full display width and pinned to the bottom, as the city
        // and grade dialogs also are.
        lp?.width = F.mDisplayWidth
        dialog.window?.attributes = lp
        dialog.window?.setGravity(Gravity.BOTTOM)
        dialog.show()
    }

    private fun showSelectCityDialog(data: ArrayList<String>) {
        var dialog = SelectRegionDialog(this)
        dialog.setData("选择城市", data)
        dialog.setOnSelectRegionListener(object: SelectRegionDialog.OnSelectRegionListener{
            override fun onSelectRegion(region: String) {
                // Choosing a city only stores and shows it and has no effect on other fields.
                mCity = region;
                mTvCity.text = region
            }

        })
        var lp = dialog.window?.attributes
        lp?.width = F.mDisplayWidth
        dialog.window?.attributes = lp
        dialog.window?.setGravity(Gravity.BOTTOM)
        dialog.show()
    }

    private fun showSelectGradeDialog(data: ArrayList<Grade>) {
        var dialog = SelectGradeDialog(this)
        dialog.setData(data)
        dialog.setOnSelectGradeListener(object: SelectGradeDialog.OnSelectGradeListener{
            override fun onSelectGrade(grade: Grade?) {
                // A null grade stores an empty string, which checkBeforeSave then treats as no
                // grade chosen.
                mGrade = grade?.name ?: ""
                mTvGrade.text = mGrade
            }

        })
        var lp = dialog.window?.attributes
        lp?.width = F.mDisplayWidth
        dialog.window?.attributes = lp
        dialog.window?.setGravity(Gravity.BOTTOM)
        dialog.show()

    }

    /**
     * The text fields are only read here, at save time, so edits made after a previous failed
     * attempt are picked up.
     */
    private fun checkBeforeSave() {
        mSchool = mEtSchool.text.toString()
        mNickname = mEtNickname.text.toString()
        // Checks run in order: province and city, school, grade, then nickname. The first one that
        // fails shows its toast and stops the save.
        if (!TextUtils.isEmpty(mProvince) && !TextUtils.isEmpty(mCity)) {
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

            loadData(API.BIND_STUDENT, true)
        }else {
            // A set province with no city also ends here, so both cases get the same city prompt.
            showToast("请选择城市")
        }
    }

    /**
     * GET_PROVINCE falls into the else branch and is sent without extra parameters.
     */
    override fun initParams(param: MParam) {
        when (param.api) {
            API.GET_CITIES -> param.addParam("keywords", mProvince)
            // The grade list and the bind request both carry the logged-in user's token from
            // F.mUser.
            API.GRADE_INFOS -> param.addParam("token", F.mUser.token)
            API.BIND_STUDENT -> {
                // The nickname field is sent under the "glassesName" key.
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

        // A null response shows the generic request-error toast for every API, and no dialog
        // opens.
        if (response == null) {
            MyToast.showImgAndTextToast(this, R.mipmap.img_tip_error, R.string.request_error)
        }else {
            when (api) {
                API.GET_PROVINCE -> {
                    val result = fromJson(response, ResultGetRegion::class.java)
                    // On failure the server's msg is shown as a toast, and the picker dialog is
                    // not opened.
                    if (result.isSuccess) {
                        showSelectProvinceDialog(result.data)

                    }else {
                        showToast(result.msg)
                    }
                }
                API.GET_CITIES -> {
                    val result = fromJson(response, ResultGetRegion::class.java)
                    if (result.isSuccess) {
                        showSelectCityDialog(result.data)

                    }else {
                        showToast(result.msg)
                    }
                }
                API.GRADE_INFOS -> {
                    val result = fromJson(response, ResultGetGrade::class.java)
                    if (result.isSuccess) {
                        // The grade reply reads its list from datas, while the region replies use
                        // data.
                        showSelectGradeDialog(result.datas)

                    }else {
                        showToast(result.msg)
                    }
                }
                API.BIND_STUDENT -> {
                    var result = fromJson(response, ResultBindStudent::class.java)
                    if (result.isSuccess) {
                        // On success, a ChildOpEvent is posted on the default EventBus for any
                        // subscribers. Then a hint dialog is shown, and its listener closes this
                        // activity.
                        EventBus.getDefault().post(ChildOpEvent())
                        showNewHintDialog("添加成功", OnHintListener { finish() })

                    }else {
                        showToast(result.msg);
                    }
                }
                else -> {}
            }
        }

    }


    /**
     * Supplies the content layout to the DataLoadActivity base class.
     */
    override fun getLayoutResID(): Int {
        return R.layout.activity_add_child
    }
}
