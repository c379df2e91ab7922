/*
 * Response whose data holds one WalkDetailInfo and is null until set.
 */
package com.ralnenex.app.result

import com.ralnenex.app.model.WalkDetailInfo

/**
 * 步数详情返回值
 */
class ResultWalkDetailInfo : Result() {
    var data: WalkDetailInfo? = null
}
