/*
 * Response that adds the time as a string, which starts as an empty string.
 */
package com.ralnenex.app.result

/**
 * 获取服务器当前时间返回值
 */
class ResultServerTime : Result() {
    var time = ""
}
