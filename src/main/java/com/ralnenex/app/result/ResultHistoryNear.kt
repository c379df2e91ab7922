/*
 * Response whose data holds one HistoryNear object and is null until set.
 */
package com.ralnenex.app.result

import com.ralnenex.app.model.HistoryNear

/**
 * 历史近点数据返回值
 */
class ResultHistoryNear : Result() {
    var data: HistoryNear? = null
}
