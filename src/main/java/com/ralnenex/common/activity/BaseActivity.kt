/*
 * Base screen that fixes the start-up order for subclasses and reports network changes. onCreate
 * sets the layout from getLayoutResID, registers a connectivity receiver, then calls init, so init
 * can already find views. The receiver compares each broadcast with the last state it saw and
 * calls onNetworkStatusChanged only when that state flips. onDestroy unregisters the receiver. The
 * other members are helpers for toasts, dialogs, starting activities, replacing fragments, opening
 * links, the soft keyboard and the status bar height.
 */
package com.ralnenex.common.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.dovar.dtoast.DToast
import com.ralnenex.common.R
import com.ralnenex.app.dialog.NewAlertsDialog
import com.ralnenex.app.dialog.NewHintDialog
import com.ralnenex.common.dialog.OnHintListener
import com.ralnenex.common.dialog.OnNewClickListener
import com.ralnenex.common.util.NetworkUtil

/**
 * 基类Activity
 */
abstract class BaseActivity : AppCompatActivity() {
    /**
     * Starts as true. If the first broadcast reports connected, nothing is called. If it reports
     * disconnected, onNetworkStatusChanged(false) runs.
     */
    private var mCurrentNetworkConnected = true

    private val mReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val networkConnected = isNetworkConnected
            // Only transitions are reported. Going from true to false calls with false, going from
            // false to true calls with true, and a repeat of the same state calls nothing.
            if (mCurrentNetworkConnected) {
                if (!networkConnected) {
                    onNetworkStatusChanged(false)
                }
            } else {
                if (networkConnected) {
                    onNetworkStatusChanged(true)
                }
            }
            // Stored after each broadcast, so the next one is compared with the latest state.
            mCurrentNetworkConnected = networkConnected
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout is set before init so init can look up views. The receiver is registered
        // first, so changes during init are still caught.
        setContentView(getLayoutResID())
        registerReceiver()
        init()
    }

    protected abstract fun getLayoutResID(): Int

    /**
     * 初始化
     */
    protected abstract fun init()

    /**
     * 判断网络是否已连接
     * @return boolean
     */
    protected val isNetworkConnected: Boolean
        get() = NetworkUtil.isNetworkConnected(this)

    /**
     * 当网络状态改变时被调用
     *
     * @param isConnected [网络是否已连接]
     */
    open fun onNetworkStatusChanged(isConnected: Boolean) {

    }

    override fun onDestroy() {
        super.onDestroy()
        // Paired with the registration made in onCreate, so the receiver lives exactly as long as
        // the activity.
        unregisterReceiver()
    }

    private fun registerReceiver() {
        val intentFilter = IntentFilter()
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        registerReceiver(mReceiver, intentFilter)
    }

    private fun unregisterReceiver() {
        unregisterReceiver(mReceiver)
    }

    /**
     * 用自定义Toast显示文字提示
     */
    protected fun showToast(stringId: Int) {
        // Inflates a new center_toast view on each call. That layout must contain tips_msg. The
        // toast is centred with no offset.
        DToast.make(this)
                .setView(View.inflate(this, R.layout.center_toast, null))
                .setText(R.id.tips_msg, getString(stringId))
                .setGravity(Gravity.CENTER, 0, 0)
                .show()
    }

    /**
     * 用自定义Toast显示文字提示
     */
    protected fun showToast(msg: String) {
        DToast.make(this)
                .setView(View.inflate(this, R.layout.center_toast, null))
                .setText(R.id.tips_msg, msg)
                .setGravity(Gravity.CENTER, 0, 0)
                .show()
    }

    /**
     * 显示提示对话框
     *
     * @param messageId 提示消息的资源ID
     * @param listener  提示框按钮响应监听器
     */
    protected fun showHintDialog(messageId: Int, listener: OnHintListener) {
        // Resolves the string resource, then delegates to the String overload.
        showHintDialog(getString(messageId), listener)
    }

    /**
     * 显示提示对话框
     *
     * @param message  提示消息
     * @param listener 提示框按钮响应监听器
     */
    protected fun showHintDialog(message: String, listener: OnHintListener) {
        // A new dialog is built on each call, and the message is shown through its title text.
        val hintDialog = NewHintDialog(this)
        hintDialog.setTitleTxt(message)
        hintDialog.setOnHintListener(listener)
        hintDialog.show()
    }


    /**
     * 显示提示对话框
     *
     * @param messageId   提示消息的资源ID
     * @param btnLeftId   左侧按钮文字的资源ID
     * @param btnRightId  右侧按钮文字的资源ID
     * @param btnListener 对话框按钮响应器
     */
    protected fun showNewAlertDialog(messageId: Int, btnLeftId: Int, btnRightId: Int, btnListener: OnNewClickListener) {
        // Every argument is a resource ID, resolved by the dialog itself.
        val mAlertDialog = NewAlertsDialog(this)
        mAlertDialog.setMessage(messageId)
        mAlertDialog.setLeftButton(btnLeftId)
        mAlertDialog.setRightButton(btnRightId)
        mAlertDialog.setOnNewClickListener(btnListener)
        mAlertDialog.show()
    }


    /**
     * 显示提示对话框
     *
     * @param message     提示消息
     * @param left        左侧按钮文字
     * @param right       右侧按钮文字
     * @param btnListener 对话框按钮响应器
     */
    protected fun showNewAlertDialog(message: String, left: String, right: String, btnListener: OnNewClickListener) {
        val mAlertDialog = NewAlertsDialog(this)
        mAlertDialog.setMessage(message)
        mAlertDialog.setLeftButton(left)
        mAlertDialog.setRightButton(right)
        mAlertDialog.setOnNewClickListener(btnListener)
        mAlertDialog.show()
    }


    /**
     * 切换Activity
     *
     * @param cls    目标Activity
     * @param bundle 传递给新Activity的数据
     */
    protected fun switchActivity(cls: Class<*>, bundle: Bundle?) {
        val intent = Intent(this, cls)
        // A null bundle adds no extras.
        if (bundle != null) intent.putExtras(bundle)
        startActivity(intent)
    }

    /**
     * 切换Activity
     *
     * @param cls    目标Activity
     * @param bundle 传递给新Activity的数据
     * @param flag   Intent flag标识符，即activity的启动模式
     */
    protected fun switchActivity(cls: Class<*>, bundle: Bundle?, flag: Int) {
        val intent = Intent(this, cls)
        if (bundle != null) intent.putExtras(bundle)
        // Assigning flags replaces any flags already set on the intent. The reorder helpers below
        // add a flag instead.
        intent.flags = flag
        startActivity(intent)
    }

    /**
     * 切换Activity，并关闭自身
     *
     * @param cls    目标Activity
     * @param bundle 传递给新Activity的数据
     */
    protected fun switchActivityAndFinish(cls: Class<*>, bundle: Bundle?) {
        switchActivity(cls, bundle)
        // finish runs after startActivity, so this screen closes behind the one being opened.
        finish()
    }

    /**
     * 切换Activity，并关闭自身
     *
     * @param cls    目标Activity
     * @param bundle 传递给新Activity的数据
     * @param flag   Intent flag标识符，即activity的启动模式
     */
    protected fun switchActivityAndFinish(cls: Class<*>, bundle: Bundle?, flag: Int) {
        switchActivity(cls, bundle, flag)
        finish()
    }

    protected fun switchActivityForResult(cls: Class<*>, requestCode: Int, bundle: Bundle?) {
        val intent = Intent(this, cls)
        if (bundle != null) intent.putExtras(bundle)
        // The result comes back to onActivityResult with this requestCode.
        startActivityForResult(intent, requestCode)
    }

    protected fun switchActivityForResult(cls: Class<*>, requestCode: Int, bundle: Bundle?, flag: Int) {
        val intent = Intent(this, cls)
        if (bundle != null) intent.putExtras(bundle)
        intent.flags = flag
        startActivityForResult(intent, requestCode)
    }

    /**
     * 重新排序任务栈到栈首
     *
     * @param cls 目标Activity
     */
    protected fun switchActivityReorder2Front(cls: Class<*>) {
        val intent = Intent(this, cls)
        // If an instance of cls is already in the task, it is moved to the front instead of a new
        // one being created.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startActivity(intent)
    }

    protected fun switchActivityReorder2Front(cls: Class<*>, requestCode: Int) {
        val intent = Intent(this, cls)
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startActivityForResult(intent, requestCode)
    }

    /**
     * 切换Fragment
     *
     * @param fragment 目标Fragment
     * @param viewId   将要替换的Layout ID
     * @param bundle   传递给新Fragment的数据
     */
    protected fun switchFragment(fragment: Fragment, viewId: Int, bundle: Bundle?) {
        // A null bundle leaves the fragment's existing arguments as they are. replace removes the
        // fragments now in viewId. commit is scheduled rather than run at once.
        if (bundle != null) fragment.arguments = bundle
        supportFragmentManager.beginTransaction().replace(viewId, fragment).commit()
    }

    /**
     * 在浏览器中打开链接
     *
     * @param resId 链接地址的资源ID
     */
    protected fun viewLinkInBrowser(resId: Int) {
        val url = getString(resId)
        viewLinkInBrowser(url)
    }

    /**
     * 在浏览器中打开链接
     *
     * @param url 链接地址
     */
    protected fun viewLinkInBrowser(url: String) {
        // startActivity throws ActivityNotFoundException if no installed app can handle the URL.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /***
     * 弹出软键盘输入法
     */
    protected fun showSoftInput(v: View) {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // A flags value of 0 makes this an explicit request to show the keyboard.
        imm.showSoftInput(v, 0)
    }

    /***
     * 隐藏软键盘
     */
    protected fun hideSoftInput() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // peekDecorView returns null while the window has no decor view, and in that case nothing
        // is hidden.
        val view = this.window.peekDecorView()
        if (view != null) {
            // HIDE_NOT_ALWAYS leaves the keyboard open if it was shown with SHOW_FORCED.
            imm.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    /**
     * 获取状态栏高度
     *
     * @return 状态栏高度
     */
    protected val statusBarHeight: Int
        get() {
            // getIdentifier returns 0 when the resource is not found. getDimensionPixelSize then
            // throws Resources.NotFoundException.
            val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
            return resources.getDimensionPixelSize(resourceId)
        }

}
