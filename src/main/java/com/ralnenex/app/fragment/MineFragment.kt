/*
 * Shows the signed-in user's avatar, name, phone and app version. Taps on its rows open the
 * screens that edit these details, family sharing or the agreement, or ask to confirm a logout.
 * The displayed user fields all come from the shared F.mUser. Each resume first draws what F.mUser
 * already holds, then requests fresh info with the stored token. It draws again once a successful
 * response has been copied into F.mUser. Logging out clears the task, so the login screen starts a
 * new back stack.
 */
package com.ralnenex.app.fragment

import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.widget.TextView
import com.meg7.widget.CustomShapeImageView
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.ralnenex.app.F
import com.ralnenex.app.R
import com.ralnenex.app.activity.AgreementActivity
import com.ralnenex.app.activity.LoginActivity
import com.ralnenex.app.activity.ModifyAvatarActivity
import com.ralnenex.app.activity.ModifyPhoneActivity
import com.ralnenex.app.activity.ModifyUsernameActivity
import com.ralnenex.app.activity.MyChildrenActivity
import com.ralnenex.app.activity.ShareUserActivity
import com.ralnenex.app.constants.API
import com.ralnenex.app.model.MParam
import com.ralnenex.app.result.ResultGetUserInfo
import com.ralnenex.common.dialog.OnNewClickListener
import com.ralnenex.common.util.ImageLoaderUtil
import com.ralnenex.common.view.MyToast

class MineFragment: DataLoadFragment(), View.OnClickListener {

    private lateinit var mImgAvatar: CustomShapeImageView
    private lateinit var mTvUsername: TextView
    private lateinit var mTvPhone: TextView
    private lateinit var mTvVersion: TextView

    /**
     * Loading, an empty URI and failure all fall back to the default avatar; RGB_565 uses two
     * bytes per pixel instead of the four of ARGB_8888.
     */
    private val options = DisplayImageOptions.Builder()
            .showImageOnLoading(R.mipmap.img_mine_default_avatar)
            .showImageForEmptyUri(R.mipmap.img_mine_default_avatar)
            .showImageOnFail(R.mipmap.img_mine_default_avatar)
            .cacheInMemory(true)
            .cacheOnDisc(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build()

    override fun getLayoutResID(): Int {
        return R.layout.fragment_mine
    }

    override fun init() {
        initView()
        setListener()
    }

    private fun initView() {
        mImgAvatar = findViewById(R.id.mine_img_avatar)
        mTvUsername = findViewById(R.id.mine_tv_username)
        mTvPhone = findViewById(R.id.mine_tv_phone)
        mTvVersion = findViewById(R.id.mine_tv_version)
        mTvVersion.text = "当前版本：v" + F.VERSION_NAME
    }

    private fun setListener() {
        val ids = intArrayOf(
                R.id.mine_ll_username,
                R.id.mine_ll_avatar,
                R.id.mine_ll_phone,
                R.id.mine_ll_children,
                R.id.mine_ll_family_share,
                R.id.mine_btn_logout,
                R.id.mine_tv_agreement
        )
        // All these views share this fragment as listener, so each id also needs a branch in
        // onClick.
        for(id in ids) findViewById<View>(id).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // A null view gives a null id, which matches no branch and does nothing.
        when(v?.id) {
            R.id.mine_ll_username -> switchActivity(ModifyUsernameActivity::class.java, null)
            R.id.mine_ll_avatar -> switchActivity(ModifyAvatarActivity::class.java, null)
            R.id.mine_ll_phone -> switchActivity(ModifyPhoneActivity::class.java, null)
            R.id.mine_ll_children -> switchActivity(MyChildrenActivity::class.java, null)
            R.id.mine_ll_family_share -> switchActivity(ShareUserActivity::class.java, null)
            R.id.mine_btn_logout -> showLogoutDialog()
            R.id.mine_tv_agreement -> switchActivity(AgreementActivity::class.java, null)
        }
    }

    private fun showLogoutDialog() {
        showNewAlertsDialog("是否退出当前账号？", "否", "是", object: OnNewClickListener {
            override fun onLeftClick() {}

            override fun onRightClick() {
                logout()
            }
        })
    }

    private fun logout() {
        F.logout(mContext!!)
        // NEW_TASK with CLEAR_TASK removes the existing activities, so Back from the login screen
        // cannot return to this signed-in screen.
        switchActivity(LoginActivity::class.java, null, Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    }

    override fun onResume() {
        super.onResume()
        // Requested on every resume, so changes made in the Modify screens are fetched again when
        // the user comes back.
        loadData(API.GET_USER_INFO, false)
        // Draws the values already in F.mUser at once, without waiting for the request above.
        updateUserInfo()
    }

    override fun initParams(param: MParam) {
        when(param.api) {
            API.GET_USER_INFO -> {
                param.addParam("token", F.mUser.token)
            }
            else -> {}
        }
    }

    override fun disposeResult(api: API, response: String?) {
        if(response == null) {
            // A failed request leaves the locally drawn values in place and only shows the error
            // toast.
            MyToast.showImgAndTextToast(mContext, R.mipmap.img_tip_error, R.string.request_error)
            return
        }
        when(api) {
            API.GET_USER_INFO -> {
                val resultGetUserInfo = fromJson(response, ResultGetUserInfo::class.java)
                if(!resultGetUserInfo.isSuccess) {
                    // A server-side failure shows the server's own message instead of the generic
                    // toast.
                    showNewHintDialog(resultGetUserInfo.msg)
                    return
                }
                val info = resultGetUserInfo.info
                // A successful result with no info changes nothing.
                info?.let {
                    // F.mUser is updated first because updateUserInfo reads only from it.
                    F.mUser.setUserInfo(it)
                    F.updateUserInfo()
                    updateUserInfo()
                }
            }
            else -> {}
        }
    }

    private fun updateUserInfo() {
        val headPortrait = F.mUser.headPortrait
        ImageLoaderUtil.display(headPortrait, mImgAvatar, options)
        mTvUsername.text = F.mUser.userName
        mTvPhone.text = F.mUser.phoneNumber
    }
}
