/*
 * Response whose data holds one HistorySleep object and is null until set.
 */
package com.ralnenex.app.result

import com.ralnenex.app.model.HistorySleep

/**
 * 历史睡眠数据返回值
 */
class ResultHistorySleep : Result() {
    var data: HistorySleep? = null
}
