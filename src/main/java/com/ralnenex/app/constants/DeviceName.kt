/*
 * Pairs each device family's Bluetooth name fragment with its Chinese display name.
 */
package com.ralnenex.app.constants

//蓝牙名称
enum class DeviceName(var fuzzyName: String, var cName: String) {
    DEVICE_EV("BLE-EV", "近视检测仪"),//近视检测仪
    DEVICE_TD("BLE-TD", "脑震荡监测仪")//脑震荡监测仪
}
