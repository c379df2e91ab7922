/*
 * Lets the user view and change their own username: the field starts filled from F.mUser.userName,
 * the edit control unlocks it, and the save control validates the text and, only when it differs
 * from the stored name, requests API.UPDATE_USERNAME through loadData. initParams fills that
 * request from mUsername, and disposeResult handles the reply by writing the new name back to
 * F.mUser, saving it with F.updateUserInfo and returning to read-only mode. mEditStatus is the
 * single switch that updateLayout turns into control visibility, focusability and keyboard state.
 */
package com.ralnenex.app.activity

import android.text.TextUtils
import android.view.View
import android.widget.EditText
import com.ralnenex.app.F
import com.ralnenex.app.R
import com.ralnenex.app.constants.API
import com.ralnenex.app.model.MParam
import com.ralnenex.app.result.Result
import com.ralnenex.common.view.MyToast

class ModifyUsernameActivity : DataLoadActivity(), View.OnClickListener {

  private lateinit var mEtUsername: EditText
  private lateinit var mLlEdit: View
  private lateinit var mLlSave: View

  /**
   * True means the field is editable and the save control shows; false means read-only with the
   * edit control shown.
   */
  private var mEditStatus = false
  private var mUsername = ""

  override fun getLayoutResID(): Int {
    return R.layout.activity_modify_username
  }

  override fun init() {
    initView()
    setListener()
  }

  private fun initView() {
    mEtUsername = findViewById<EditText>(R.id.modify_username_et_username)
    mLlEdit = findViewById<View>(R.id.modify_username_ll_edit)
    mLlSave = findViewById<View>(R.id.modify_username_ll_save)
    mUsername = F.mUser.userName
    mEtUsername.setText(mUsername)
  }

  private fun setListener() {
    val ids = intArrayOf(R.id.btn_back, R.id.modify_username_ll_edit, R.id.modify_username_ll_save)
    for (id in ids) {
      findViewById<View>(id).setOnClickListener(this)
    }
  }

  override fun onClick(v: View?) {
    when (v?.id) {
      R.id.btn_back -> finish()
      R.id.modify_username_ll_edit -> {
        mEditStatus = true
        updateLayout()
      }
      R.id.modify_username_ll_save -> checkBeforeSave()
    }
  }

  private fun checkBeforeSave() {
    // The text is captured once here, so the name sent by initParams and the name later stored in
    // F.mUser are the same string even if the field is edited while the request runs.
    mUsername = mEtUsername.text.toString()
    // Only null or zero-length text is rejected; a name of only spaces passes this check.
    if (TextUtils.isEmpty(mUsername)) {
      showNewHintDialog("请输入用户名")
      return
    }
    // An unchanged name leaves edit mode without any request, e.g. saving "alice" when the stored
    // name is already "alice".
    if (mUsername == F.mUser.userName) {
      mEditStatus = false
      updateLayout()
      return
    }
    loadData(API.UPDATE_USERNAME, true)
  }

  private fun updateLayout() {
    mLlEdit.visibility = if (mEditStatus) View.GONE else View.VISIBLE
    mLlSave.visibility = if (mEditStatus) View.VISIBLE else View.GONE
    if (mEditStatus) {
      mEtUsername.isFocusable = true
      mEtUsername.isFocusableInTouchMode = true
      mEtUsername.requestFocus()
      showSoftInput(mEtUsername)
    } else {
      hideSoftInput()
      // Focus is turned off after the keyboard is hidden, so the field cannot be tapped into again
      // outside edit mode.
      mEtUsername.isFocusable = false
      mEtUsername.isFocusableInTouchMode = false
      mEtUsername.clearFocus()
    }
  }

  override fun initParams(param: MParam) {
    when (param.api) {
      API.UPDATE_USERNAME -> {
        param.addParam("token", F.mUser.token)
        param.addParam("userName", mUsername)
      }
      else -> {}
    }
  }

  override fun disposeResult(api: API, response: String?) {
    // A null response is treated as a request failure; edit mode stays on so the user can retry.
    if (null == response) {
      MyToast.showImgAndTextToast(this, R.mipmap.img_tip_error, R.string.request_error)
      return
    }
    when (api) {
      API.UPDATE_USERNAME -> {
        val result = fromJson(response, Result::class.java)
        if (!result.isSuccess) {
          showNewHintDialog(result.msg)
          return
        }
        // The shared user object is changed only after the server reports success, so a failed
        // save leaves the old name in place.
        F.mUser.userName = mUsername
        F.updateUserInfo()
        mEditStatus = false
        updateLayout()
      }
      else -> {}
    }
  }
  
}
