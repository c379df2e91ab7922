/*
 * Response whose data holds one HistoryTD object and is null until set.
 */
package com.ralnenex.app.result

import com.ralnenex.app.model.HistoryTD

class ResultHistoryTD : Result() {
    var data: HistoryTD? = null
}
