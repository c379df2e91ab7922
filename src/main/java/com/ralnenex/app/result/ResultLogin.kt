/*
 * Response that adds a token string and a Long expire value, which starts at zero.
 */
package com.ralnenex.app.result

/**
 * 登录返回值
 */
class ResultLogin : Result() {
    var token = ""
    var expire: Long = 0
}
