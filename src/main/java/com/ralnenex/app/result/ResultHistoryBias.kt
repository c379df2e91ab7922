/*
 * Response whose data holds one HistoryBias object and is null until set.
 */
package com.ralnenex.app.result

import com.ralnenex.app.model.HistoryBias

class ResultHistoryBias : Result() {
    var data: HistoryBias? = null
}
