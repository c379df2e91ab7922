/*
 * Response whose data lists alarm history entries and starts as an empty list.
 */
package com.ralnenex.app.result

import com.ralnenex.app.model.AlarmData

/**
 * 报警历史数据返回值
 */
class ResultAlarmData : Result() {
    var data = ArrayList<AlarmData>()
}
