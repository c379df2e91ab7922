/*
 * Response whose data holds one NearDetailInfo and is null until set.
 */
package com.ralnenex.app.result

import com.ralnenex.app.model.NearDetailInfo

/**
 * 近点数据详情返回值
 */
class ResultNearDetailInfo : Result() {
    var data: NearDetailInfo? = null
}
