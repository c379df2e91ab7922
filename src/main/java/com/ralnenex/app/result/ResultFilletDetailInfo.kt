/*
 * Response whose data holds one FilletDetailInfo and is null until set.
 */
package com.ralnenex.app.result

import com.ralnenex.app.model.FilletDetailInfo

class ResultFilletDetailInfo : Result() {
    var data: FilletDetailInfo? = null
}
