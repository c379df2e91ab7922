/*
 * Gives subclasses a shared fragment lifecycle: the attached context is kept, the layout from
 * getLayoutResID is inflated as the root view, and init runs once the host activity is created. A
 * connectivity broadcast receiver is registered in onCreate and unregistered in onDestroy, and it
 * reports only changes of network state to onNetworkStatusChanged. The other helpers show centered
 * toasts, hint dialogs and two-button alert dialogs, start activities with optional extras and
 * flags, and hide the soft keyboard, mostly through the stored context.
 */
package com.ralnenex.common.fragment

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager

import androidx.fragment.app.Fragment

import com.dovar.dtoast.DToast
import com.ralnenex.common.R
import com.ralnenex.app.dialog.NewAlertsDialog
import com.ralnenex.app.dialog.NewHintDialog
import com.ralnenex.common.dialog.OnHintListener
import com.ralnenex.common.dialog.OnNewClickListener
import com.ralnenex.common.util.NetworkUtil

/**
 * fragment基础类
 *
 */
abstract class BaseFragment : Fragment() {

    /**
     * 当前网络是否已连接
     */
    private var mCurrentNetworkConnected = true

    /**
     * fragment所依附的context
     */
    protected var mContext: Context? = null

    /**
     * 根布局
     */
    protected var mContentView: View? = null

    /**
     * 缓存bundle
     */
    protected var mSavedInstanceState: Bundle? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Stored here because onCreate registers the receiver through mContext, and onAttach runs
        // before onCreate.
        mContext = context
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Kept so subclasses can read restored state later, for example in init; it is null on a
        // first creation.
        mSavedInstanceState = savedInstanceState
        registerReceiver()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated without a parent and kept in mContentView, which findViewById reads, so view
        // lookups only work after this has run.
        mContentView = inflater.inflate(getLayoutResID(), null)
        return mContentView!!
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // init runs here, after onCreateView, so the root view already exists when subclasses set
        // it up.
        init()
    }

    /**
     * 网络是否连接
     *
     * @return
     */
    protected val isNetworkConnected: Boolean
        get() = NetworkUtil.isNetworkConnected(mContext!!)

    /**
     * 获取layout资源id
     *
     * @return
     */
    protected abstract fun getLayoutResID(): Int

    /**
     * 初始化
     */
    protected abstract fun init()


    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in onCreate; both go through mContext, so the receiver is
        // removed from the same context it was added to.
        unregisterReceiver()
    }

    /**
     * 监听网络的变化
     *
     * @param connected
     */
    open fun onNetworkStatusChanged(connected: Boolean) {

    }

    /**
     * Compares each broadcast with the last known state, which starts as true. Example: a first
     * broadcast while offline calls onNetworkStatusChanged(false), a second offline broadcast
     * calls nothing, and the next online one calls onNetworkStatusChanged(true).
     */
    private val mReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val connected = isNetworkConnected
            if (mCurrentNetworkConnected) {
                if (!connected) {
                    onNetworkStatusChanged(false)
                }
            } else {
                if (connected) {
                    onNetworkStatusChanged(true)
                }
            }
            // Updated after the comparison so the next broadcast is measured against this one.
            mCurrentNetworkConnected = connected
        }
    }

    /**
     * 注册广播
     */
    private fun registerReceiver() {
        val filter = IntentFilter()
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        mContext!!.registerReceiver(mReceiver, filter)
    }

    /**
     * 注销广播
     */
    private fun unregisterReceiver() {
        mContext!!.unregisterReceiver(mReceiver)
    }


    protected fun <T : View> findViewById(id: Int): T {
        // Generic, so callers get the type they assign to without a cast; if it is called before
        // onCreateView has set mContentView, the !! throws.
        return mContentView!!.findViewById(id)
    }

    /**
     * Toast提醒
     *
     * @param resId
     */
    protected fun showToast(resId: Int) {
        // Inflates a new center_toast layout on each call, puts the text into its tips_msg view
        // and shows it at the screen center.
        DToast.make(mContext).setView(View.inflate(mContext, R.layout.center_toast, null)).setText(R.id.tips_msg, getString(resId))
                .setGravity(Gravity.CENTER, 0, 0).show()
    }

    /**
     * Toast提醒
     *
     * @param msg
     */
    protected fun showToast(msg: String) {
        DToast.make(mContext).setView(View.inflate(mContext, R.layout.center_toast, null)).setText(R.id.tips_msg, msg)
                .setGravity(Gravity.CENTER, 0, 0).show()
    }

    /**
     * statusbar 高度
     */
    protected val statusBarHeight: Int
        get() = resources.getDimensionPixelSize(resources.getIdentifier("status_bar_height", "dimen", "android"))


    /**
     * 提示框
     *
     * @param resId  消息id
     * @param l      监听器
     */
    protected fun showHintDialog(resId: Int, l: OnHintListener) {
        val text = getString(resId)
        // Resolves the string and hands it to the text overload, so both overloads show the same
        // dialog.
        showHintDialog(text, l)
    }

    /**
     * 提示对话框
     *
     * @param text    主体消息字符串
     * @param l       监听器
     */
    protected fun showHintDialog(text: String, l: OnHintListener) {
        val dialog = NewHintDialog(mContext)
        dialog.setTitleTxt(text)
        dialog.setOnHintListener(l)
        dialog.show()
    }

    /**
     * 提示对话框
     *
     * @param msgId        消息id
     * @param btnLeftId    左边按钮文字id
     * @param btnRightId   右边按钮文字id
     * @param l            监听器
     */
    protected fun showNewAlertDialog(msgId: Int, btnLeftId: Int, btnRightId: Int,
                                     l: OnNewClickListener) {
        val dialog = NewAlertsDialog(mContext)
        // The resource-id overload passes ids straight to the dialog, while the overload below
        // passes ready strings.
        dialog.setMessage(msgId)
        dialog.setLeftButton(btnLeftId)
        dialog.setRightButton(btnRightId)
        dialog.setOnNewClickListener(l)
        dialog.show()
    }

    /**
     * 提示对话框
     *
     * @param msg          消息
     * @param btnLeft      左边按钮文字
     * @param btnRight     右边按钮文字
     * @param l            监听器
     */
    protected fun showNewAlertDialog(msg: String, btnLeft: String, btnRight: String,
                                     l: OnNewClickListener) {
        val dialog = NewAlertsDialog(mContext)
        dialog.setMessage(msg)
        dialog.setLeftButton(btnLeft)
        dialog.setRightButton(btnRight)
        dialog.setOnNewClickListener(l)
        dialog.show()
    }

    /**
     * 不关闭当前界面,跳转到另一个界面
     *
     * @param cls
     * @param extras
     */
    protected fun switchActivity(cls: Class<*>, extras: Bundle?) {
        val intent = Intent(mContext, cls)
        if (null != extras) {
            intent.putExtras(extras)
        }
        // Started through the stored context, while the flags overload below starts through the
        // fragment itself.
        mContext!!.startActivity(intent)
    }

    /**
     * 不关闭当前界面,跳转到另一个界面
     *
     * @param cls
     * @param extras
     * @param flags
     */
    protected fun switchActivity(cls: Class<*>, extras: Bundle?, flags: Int) {
        val intent = Intent(mContext, cls)
        if (null != extras) {
            intent.putExtras(extras)
        }
        // Replaces all flags on the intent with the given value instead of adding to them.
        intent.flags = flags
        startActivity(intent)
    }

    /**
     * 关闭当前界面,并跳转到下一个界面
     *
     * @param cls
     * @param extras
     */
    protected fun switchActivityAndFinish(cls: Class<*>, extras: Bundle?) {
        switchActivity(cls, extras)
        // Finishes the host activity only after the new one has been started; activity must not be
        // null at this point.
        activity!!.finish()
    }

    /**
     * 关闭当前界面,并跳转到下一个界面
     *
     * @param cls
     * @param extras
     * @param flags
     */
    protected fun switchActivityAndFinish(cls: Class<*>, extras: Bundle?, flags: Int) {
        switchActivity(cls, extras, flags)
        activity!!.finish()
    }

    /**
     * 不关闭当前界面,跳转到另一个界面并等待返回结果
     *
     * @param cls
     * @param requestCode
     * @param extras
     */
    protected fun switchActivityForResult(cls: Class<*>, requestCode: Int, extras: Bundle?) {
        val intent = Intent(mContext, cls)
        if (null != extras) {
            intent.putExtras(extras)
        }
        // Started from the fragment, so the result comes back to this fragment's onActivityResult
        // with the same requestCode.
        startActivityForResult(intent, requestCode)
    }

    /**
     * 隐藏键盘
     */
    protected fun hideSoftInput() {
        val manager = mContext!!.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        // Requires mContext to be an Activity; with no focused view there is nothing to hide.
        manager.hideSoftInputFromWindow((mContext as Activity).currentFocus
                ?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }

}
