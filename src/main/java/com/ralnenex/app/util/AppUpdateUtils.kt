/*
 * Hands a downloaded APK to the system installer and answers two questions about the running app:
 * whether its process is in the foreground, and what its launcher icon looks like as a Bitmap.
 * installApp builds its Intent with getInstallAppIntent, and the methods share no state, each
 * reading what it needs from the Context passed in.
 */
package com.ralnenex.app.util

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import java.io.File

/**
 * 版本更新工具
 */
object AppUpdateUtils {

    /**
     * 安装下载好的apk，文件为空时不做处理
     */
    @JvmStatic
    fun installApp(context: Context, file: File?) {
        if (file == null) return
        context.startActivity(getInstallAppIntent(context, file))
    }

    /**
     * 安装apk的Intent；7.0及以上通过FileProvider提供文件
     */
    @JvmStatic
    fun getInstallAppIntent(context: Context, file: File): Intent {
        val intent = Intent(Intent.ACTION_VIEW)
        val uri: Uri
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The authority must match the provider declared in the manifest.
            uri = FileProvider.getUriForFile(context, context.packageName + ".FileProvider", file)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            uri = Uri.fromFile(file)
        }
        // The APK MIME type is what routes ACTION_VIEW to the package installer and not to some
        // other viewer.
        intent.setDataAndType(uri, "application/vnd.android.package-archive")
        // The service starts it too, so it needs a task of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return intent
    }

    /**
     * 应用是否在前台
     */
    @JvmStatic
    fun isAppOnForeground(context: Context): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // A null process list is treated as not in the foreground.
        val processes = activityManager.runningAppProcesses ?: return false
        return processes.any {
            it.processName == context.packageName
                    && it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        }
    }

    /**
     * 应用图标
     */
    @JvmStatic
    fun getAppIcon(context: Context): Drawable {
        return context.packageManager.getApplicationIcon(context.applicationInfo)
    }

    @JvmStatic
    fun drawableToBitmap(drawable: Drawable): Bitmap {
        // A BitmapDrawable returns its own bitmap object, so nothing is drawn or allocated.
        if (drawable is BitmapDrawable && drawable.bitmap != null) return drawable.bitmap
        // Drawables with no intrinsic size report -1, and createBitmap rejects 0 or negative
        // sizes, so each side falls back to 1 px.
        val width = if (drawable.intrinsicWidth > 0) drawable.intrinsicWidth else 1
        val height = if (drawable.intrinsicHeight > 0) drawable.intrinsicHeight else 1
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }
}
