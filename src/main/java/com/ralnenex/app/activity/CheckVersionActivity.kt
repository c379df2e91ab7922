/*
 * Checks the server for a newer app version, offers it in a dialog, and downloads and installs the
 * package through a bound download service. Subclasses call checkVersion. The loader then calls
 * initParams to attach the user token and disposeResult with the response, which compares the
 * server's version code with F.VERSION_CODE. Accepting the dialog binds the service, and once it
 * connects the binder downloads mApkUrl into targetPath, sends progress to the dialog and installs
 * the result. Each of these shared fields must be set before the next step reads it.
 */
package com.ralnenex.app.activity

import android.app.Activity
import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import android.view.Gravity
import com.ralnenex.app.F
import com.ralnenex.app.constants.API
import com.ralnenex.app.dialog.VersionUpdateDialog
import com.ralnenex.app.model.AppVersion
import com.ralnenex.app.model.MParam
import com.ralnenex.app.result.ResultVersion
import com.ralnenex.app.service.DownloadService
import com.ralnenex.app.util.AppUpdateUtils
import com.ralnenex.common.util.L
import java.io.File

abstract class CheckVersionActivity : DataLoadActivity(), VersionUpdateDialog.OnVersionUpdateListener {

    private var dialog: VersionUpdateDialog? = null
    private var mApkUrl: String? = null
    private var targetPath: String? = null
    private var apkFile: File? = null

    private var checkByUser = false

    /**
     * @param checkByUser 是否时用户点击的检测版本
     */
    open fun checkVersion(checkByUser: Boolean = false) {
        // Stored because disposeResult runs later and needs it to decide whether an up-to-date
        // result gets a toast; automatic checks stay silent.
        this.checkByUser = checkByUser
        loadData(API.GET_APP_VERSION_INFO, checkByUser)
    }

    override fun initParams(param: MParam) {
        when (param.api) {
            API.GET_APP_VERSION_INFO -> {
                param.addParam("token", F.mUser.token)
            }
            else -> {
            }
        }
    }

    override fun disposeResult(api: API, response: String?) {
        if (response == null) return
        when (api) {
            API.GET_APP_VERSION_INFO -> {
                val obj = fromJson(response, ResultVersion::class.java)
                // Unsuccessful responses are dropped without any message, even when the user
                // started the check.
                if (!obj.isSuccess) return

                obj.data?.let {
                    L.d("${it.versionCode} > ${F.VERSION_CODE}")
                    // Only a strictly higher code offers an update: a server code of 12 against a
                    // running 12 shows the toast on a user check, not the dialog.
                    if (it.versionCode > F.VERSION_CODE) {
                        mApkUrl = it.url
                        showVersionUpdateDialog(it)
                    } else if (checkByUser) {
                        showToast("已是最新版本")
                    }
                }
            }
            else -> {
            }
        }
    }

    private fun showVersionUpdateDialog(appVersion: AppVersion) {
        // Each call creates a new dialog and replaces the reference, so download callbacks update
        // whichever dialog was shown last.
        dialog = VersionUpdateDialog(this)
        dialog?.setOnVersionUpdateListener(this)
        dialog?.setAppVersion(appVersion)
        dialog?.setForceUpdate(appVersion.isForceUpdate())
        val params = dialog?.window?.attributes
        // Widens the dialog window to F.mDisplayWidth before showing it.
        params?.width = F.mDisplayWidth
        dialog?.window?.attributes = params
        dialog?.window?.setGravity(Gravity.CENTER)
        dialog?.show()
    }

    override fun onVersionUpdate() {
        targetPath = F.downloadFolder
        downloadApp()
    }

    override fun onClickToInstall() {
        if (apkFile != null) {
            // apkFile is set only in onFinish, so tapping install before a download completes does
            // nothing.
            AppUpdateUtils.installApp(this, apkFile!!)
        }
    }

    /** Set once the download service is bound; the binding is released when the screen is destroyed. */
    private var mBound = false

    private fun downloadApp() {
        // The download starts in onServiceConnected, not here; mApkUrl and targetPath must already
        // be set by then.
        DownloadService.bindService(applicationContext, conn)
        mBound = true
    }

    override fun onDestroy() {
        // Unbinds on the application context, the same context used when binding.
        if (mBound) applicationContext.unbindService(conn)
        super.onDestroy()
    }

    private val conn = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            startDownloadApp(service as DownloadService.DownloadBinder)
        }

        override fun onServiceDisconnected(name: ComponentName) {
        }
    }

    private fun startDownloadApp(binder: DownloadService.DownloadBinder) {
        binder.start(mApkUrl, targetPath, object : DownloadService.DownloadCallback {
            override fun onStart() {}

            override fun setMax(totalSize: Long) {}

            override fun onProgress(progress: Float, totalSize: Long) {
                // The fraction is scaled to a percentage and truncated, so 0.427 shows as 42.
                dialog?.updateDownloadProgress((progress * 100).toInt())
            }

            override fun onFinish(file: File?): Boolean {
                dialog?.updateDownloadProgress(100)
                // 下载完成后立即安装app
                apkFile = file
                AppUpdateUtils.installApp(this@CheckVersionActivity, file)
                return true
            }

            override fun onError(msg: String?) {}

            override fun onInstallAppAndAppOnForeground(file: File?): Boolean {
                return false
            }
        })
    }
}
