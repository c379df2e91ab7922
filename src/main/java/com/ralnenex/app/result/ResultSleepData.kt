/*
 * Response whose data lists SleepData entries and starts as an empty list.
 */
package com.ralnenex.app.result

import com.ralnenex.app.model.SleepData

/**
 * 睡眠报告返回值
 */
class ResultSleepData : Result() {
    var data = ArrayList<SleepData>()
}
