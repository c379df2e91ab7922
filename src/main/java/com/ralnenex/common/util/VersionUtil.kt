/*
 * Reads this app's own version code and version name from the package manager, looking it up by
 * the context's package name with no extra flags.
 */
package com.ralnenex.common.util

import android.content.Context
import android.content.pm.PackageInfo

/**
 * 获取版本相关的工具类
 *
 */
object VersionUtil {

    fun getVersionCode(context: Context): Int {
        return getPackageInfo(context).versionCode
    }

    fun getVersionName(context: Context): String {
        return getPackageInfo(context).versionName
    }

    private fun getPackageInfo(context: Context): PackageInfo {
        val manager = context.packageManager
        return manager.getPackageInfo(context.packageName, 0)
    }
}
