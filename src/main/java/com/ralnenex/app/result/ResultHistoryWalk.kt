/*
 * Response whose data holds one HistoryWalk object and is null until set.
 */
package com.ralnenex.app.result

import com.ralnenex.app.model.HistoryWalk

/**
 * 历史步数数据返回值
 */
class ResultHistoryWalk : Result() {
    var data: HistoryWalk? = null
}
