/*
 * Response whose data holds one AlarmMainInfo and is null until set.
 */
package com.ralnenex.app.result

import com.ralnenex.app.model.AlarmMainInfo

/**
 * 报警详情信息返回值
 */
class ResultAlarmMainInfo : Result() {
    var data: AlarmMainInfo? = null
}
