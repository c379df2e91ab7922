/*
 * Response that adds a url string, which starts as an empty string.
 */
package com.ralnenex.app.result

/**
 * 上传图像返回值
 */
class ResultUpload : Result() {
    var url = ""
}
