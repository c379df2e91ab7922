/*
 * Reads the on/off state of the GPS and network location providers from LocationManager; it
 * reports the system setting only, not whether the app holds location permission.
 */
package com.ralnenex.app.util

import android.content.Context
import android.location.LocationManager

object LocationUtil {
    /**
     * 定位服务是否开启（GPS或网络定位任一开启即可），蓝牙扫描需要它
     */
    fun isLocServiceEnable(context: Context): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }
}
