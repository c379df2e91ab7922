/*
 * Response whose data lists Device entries and starts as an empty list.
 */
package com.ralnenex.app.result

import com.ralnenex.app.model.Device

/**
 * 设备列表返回值
 */
class ResultDeviceList : Result() {
    var data = ArrayList<Device>()
}
