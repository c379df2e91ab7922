/*
 * Response that adds only a bzid string, which starts as an empty string.
 */
package com.ralnenex.app.result

/**
 * 获取验证码返回值
 */
class ResultGetCaptcha : Result() {
    var bzid = ""
}
