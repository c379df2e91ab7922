/*
 * Response whose data holds one SleepDetailInfo and is null until set.
 */
package com.ralnenex.app.result

import com.ralnenex.app.model.SleepDetailInfo

/**
 * 睡眠数据详情返回值
 */
class ResultSleepDetailInfo : Result() {
    var data: SleepDetailInfo? = null
}
