/*
 * Shows an available app version with its description and walks the user from starting the
 * download, through a progress bar, to an install button. initView binds the views and setListener
 * routes the update, install and close buttons to onClick. A tap on update swaps the button for
 * the progress bar and calls onVersionUpdate. The caller then reports progress through
 * updateDownloadProgress. At 100 the install button appears, and tapping it calls
 * onClickToInstall. setForceUpdate can later lock the dialog open. With no listener set, taps only
 * change what is visible.
 */
package com.ralnenex.app.dialog

import android.content.Context
import android.view.View
import android.widget.TextView

import com.ralnenex.app.R
import com.ralnenex.app.model.AppVersion
import com.ralnenex.common.dialog.BaseDialog
import com.ralnenex.common.dialog.effects.EffectsType
import com.daimajia.numberprogressbar.NumberProgressBar

class VersionUpdateDialog(context: Context)
    : BaseDialog(context), View.OnClickListener {

    override fun getLayoutResID(): Int {
        return R.layout.version_update_dialog
    }

    /**
     * 对话框各个控件
     */
    private var tvVer: TextView? = null
    private var tvSize: TextView? = null
    private var tvDesc: TextView? = null
    private var btnUpdate: TextView? = null
    private var npb: NumberProgressBar? = null
    private var btnInstall: TextView? = null

    /**
     * 事件监听器
     */
    private var mListener: OnVersionUpdateListener? = null

    /**
     * Until this runs, the view fields are null, so setAppVersion and updateDownloadProgress do
     * nothing through their safe calls. The defaults allow back-press cancel but not outside
     * touch, and setForceUpdate overrides both.
     */
    override fun initView() {
        setCancelable(true)
        setCanceledOnTouchOutside(false)

        mainView = findViewById(R.id.main)
        tvVer = findViewById(R.id.version_update_tv_ver)
        tvSize = findViewById(R.id.version_update_tv_size)
        tvDesc = findViewById(R.id.version_update_tv_desc)
        btnUpdate = findViewById(R.id.version_update_btn_update)
        npb = findViewById(R.id.version_update_number_pb)
        btnInstall = findViewById(R.id.version_update_btn_install)

    }

    override fun setListener() {
        super.setListener()

        // All three buttons share this dialog as their handler, and onClick tells them apart by
        // view id.
        for (id in intArrayOf(R.id.version_update_btn_update, R.id.version_update_btn_install, R.id.version_update_btn_close)) {
            findViewById<View>(id).setOnClickListener(this)
        }

    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.version_update_btn_update -> {
                // Hiding the update button as the bar appears keeps a second tap from firing
                // onVersionUpdate again during the download.
                btnUpdate!!.visibility = View.GONE
                npb!!.visibility = View.VISIBLE
                mListener?.onVersionUpdate()
            }

            R.id.version_update_btn_install -> mListener?.onClickToInstall()

            // Closing only dismisses the dialog; the listener is not told.
            R.id.version_update_btn_close -> dismiss()
        }
    }

    fun setOnVersionUpdateListener(listener: OnVersionUpdateListener) {
        mListener = listener
    }

    /**
     * 设置版本信息
     * @param appVersion AppVersion
     */
    fun setAppVersion(appVersion: AppVersion) {
        // Only versionName and info from AppVersion are shown; versionName is spliced into the
        // prompt sentence.
        tvVer?.text = "是否升级到" + appVersion.versionName + "版本？"
        tvDesc?.text = appVersion.info
    }

    /**
     * 是否强制更新
     * @param forceUpdate Boolean
     */
    fun setForceUpdate(forceUpdate: Boolean) {
        // A forced update makes the dialog non-cancellable both by back press and by touching
        // outside, and hides its close button; passing false restores all three.
        setCancelable(!forceUpdate)
        setCanceledOnTouchOutside(!forceUpdate)
        findViewById<View>(R.id.version_update_btn_close).visibility = if (forceUpdate) View.GONE else View.VISIBLE
    }

    /**
     * 更新下载进度
     * @param progress Int
     */
    fun updateDownloadProgress(progress: Int) {
        npb?.progress = progress

        // Only a value of exactly 100 replaces the bar with the install button; any other value
        // just moves the bar.
        if (progress == 100) {
            npb?.visibility = View.GONE
            btnInstall?.visibility = View.VISIBLE
        }
    }

    /**
     * 版本更新监听器
     */
    interface OnVersionUpdateListener {
        /**
         * 点击更新后
         */
        fun onVersionUpdate()

        /**
         * 点击安装时
         */
        fun onClickToInstall()
    }

    override fun initEffectsType(): EffectsType? {
        return null
    }
}
