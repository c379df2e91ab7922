/*
 * Gson maps the JSON keys content, fileUrl, vcode and version onto these renamed properties, and
 * reads isFlag under its own name.
 */
package com.ralnenex.app.model

import com.google.gson.annotations.SerializedName

data class AppVersion(
        @SerializedName("content")
        var info: String,
        var isFlag: Int,
        @SerializedName("fileUrl")
        var url: String,
        @SerializedName("vcode")
        var versionName: String,
        @SerializedName("version")
        var versionCode: Int) {
    fun isForceUpdate(): Boolean {
        return isFlag == 1
    }
}
