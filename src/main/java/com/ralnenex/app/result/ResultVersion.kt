/*
 * Response whose data field is read from the JSON key "date" through Gson's SerializedName.
 */
package com.ralnenex.app.result

import com.google.gson.annotations.SerializedName
import com.ralnenex.app.model.AppVersion

/**
 * 获取版本信息返回值
 */
class ResultVersion : Result() {
    @SerializedName(value = "date")
    var data: AppVersion? = null
}
