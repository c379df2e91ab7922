/*
 * Manages sharing with other users: it loads the current share list into a RecyclerView, looks up
 * a user by an 11-digit phone number, and shares with or unshares from that user once a dialog
 * confirms. loadData names each request by API, initParams adds its parameters and disposeResult
 * handles its reply. The fields mPhone and mToUserId carry values from user actions into
 * initParams. After a share or unshare reply, the list reloads and the phone field is cleared.
 */
package com.ralnenex.app.activity

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralnenex.app.F
import com.ralnenex.app.R
import com.ralnenex.app.adapter.ShareUserAdapter
import com.ralnenex.app.constants.API
import com.ralnenex.app.model.MParam
import com.ralnenex.app.model.ShareUser
import com.ralnenex.app.result.Result
import com.ralnenex.app.result.ResultGetUserByPhone
import com.ralnenex.app.result.ResultShareUsers
import com.ralnenex.common.dialog.OnNewClickListener
import com.ralnenex.common.view.MyToast
import com.ralnenex.common.view.numberseparateedittext.ExpandParameter
import com.ralnenex.common.view.numberseparateedittext.NumberSeparateEditText

//分享给用户，
class ShareUserActivity : DataLoadActivity(), View.OnClickListener, ShareUserAdapter.OnShareUserActionListener {

    private lateinit var mEtPhone: NumberSeparateEditText
    private lateinit var mRvShareUser: RecyclerView
    private lateinit var mShareUserAdapter: ShareUserAdapter

    /**
     * This is the same list object passed to the adapter. Clearing it and refilling it, then
     * calling notifyDataSetChanged, is how the RecyclerView is refreshed.
     */
    private val mUserList = mutableListOf<ShareUser>()//用户列表
    /**
     * Copied from the input in checkBeforeConfirm and read by initParams for the phone lookup. It
     * keeps its last value until the next confirm.
     */
    private var mPhone: String = ""
    /**
     * Set by a dialog's right button just before SHARE_USER or UN_SHARE_USER, then read by
     * initParams. It stays 0 until a dialog confirms.
     */
    private var mToUserId: Long = 0

    override fun init() {
        initView()
        setListener()
        loadData(API.GET_SHARE_USERS, true)
    }

    private fun initView() {
        mEtPhone = findViewById(R.id.share_user_et_account)
        // The 11 matches the exact length checkBeforeConfirm requires. The predicate marks
        // positions 3 and 7.
        mEtPhone.setExpand(11, ExpandParameter { pos -> pos == 3 || pos == 7 })
        mRvShareUser = findViewById(R.id.share_user_rv_user)

        mRvShareUser.layoutManager = LinearLayoutManager(this)
        mShareUserAdapter = ShareUserAdapter(this, mUserList)
        mRvShareUser.adapter = mShareUserAdapter
    }

    private fun setListener() {
        //触摸输入框时使其可以获取焦点
        val ids = intArrayOf(R.id.share_user_et_account)
        for (id in ids) {
            // Returning false lets the EditText still handle the touch itself, so focus and the
            // keyboard work as usual.
            findViewById<View>(id).setOnTouchListener { v, event ->
                v.isFocusable = true
                v.isFocusableInTouchMode = true
                false
            }
        }

        val onClickIds = intArrayOf(R.id.btn_back, R.id.share_user_ll_confirm)
        for (onClickId in onClickIds) {
            findViewById<View>(onClickId).setOnClickListener(this)
        }

        mShareUserAdapter.setOnFamilyUserActionListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_back -> finish()
            R.id.share_user_ll_confirm -> checkBeforeConfirm()
        }
    }

    private fun checkBeforeConfirm() {
        mPhone = mEtPhone.number
        // Ten digits, for example, fail here with a toast and send no request.
        if (mPhone.length != 11) {
            showToast("请输入正确的账号")
            return
        }

        loadData(API.GET_USER_BY_PHONE, true)
    }

    override fun onShareUserUnbind(user: ShareUser) {
        // Only the right button ("是") sends the request. The left button closes the dialog without
        // doing anything.
        showNewAlertsDialog("取消分享给${user.userName}？", "否", "是", object : OnNewClickListener {
            override fun onRightClick() {
                mToUserId = user.userId
                loadData(API.UN_SHARE_USER, true)
            }

            override fun onLeftClick() {
            }
        })
    }

    override fun initParams(param: MParam) {
        // The token is added to every request before the per-API parameters.
        param.addParam("token", F.mUser.token)
        when (param.api) {
            API.GET_USER_BY_PHONE -> param.addParam("phoneNumber", mPhone)
            API.GET_SHARE_USERS -> param.addParam("token", F.mUser.token)
            API.SHARE_USER, API.UN_SHARE_USER -> param.addParam("toUserId", mToUserId.toString())
            else -> {}
        }
    }

    override fun disposeResult(api: API, response: String?) {
        // A null response is treated as a failed request, shown as an error toast.
        if (response == null) {
            MyToast.showImgAndTextToast(this, R.mipmap.img_tip_error, R.string.request_error)
            return
        }

        when (api) {
            API.GET_SHARE_USERS -> { //获取分享用户列表
                val resultUser = fromJson(response, ResultShareUsers::class.java)
                // On failure the current list is kept unchanged.
                if (!resultUser.isSuccess) return

                mUserList.clear()
                val data = resultUser.data
                if (data.isNotEmpty()) {
                    mUserList.addAll(data)
                }
                mShareUserAdapter.notifyDataSetChanged()
            }

            API.GET_USER_BY_PHONE -> { //通过手机号获取用户信息
                val resultData = fromJson(response, ResultGetUserByPhone::class.java)
                if (!resultData.isSuccess) {
                    showToast(resultData.msg)
                    return
                }

                // A success with no user data ends here without any message.
                val data = resultData.data ?: return
                showNewAlertsDialog("分享您的设备给${data.userName}？", "否", "是", object : OnNewClickListener {
                    override fun onRightClick() {
                        mToUserId = data.userId
                        loadData(API.SHARE_USER, true)
                    }

                    override fun onLeftClick() {
                    }
                })
            }

            API.SHARE_USER, API.UN_SHARE_USER -> { //添加或取消分享给用户
                // The message is shown whether or not the call succeeded, and the list is reloaded
                // either way.
                val resultData = fromJson(response, Result::class.java)
                showToast((resultData.msg))
                loadData(API.GET_SHARE_USERS, true)
                mEtPhone.setText("")
            }
            else -> {}
        }
    }

    override fun getLayoutResID(): Int = R.layout.activity_share_user
}
