/*
 * Response whose User is in info rather than data and is null until set.
 */
package com.ralnenex.app.result

import com.ralnenex.app.model.User

/**
 * 获取用户信息返回值
 */
class ResultGetUserInfo : Result() {
    var info: User? = null
}
