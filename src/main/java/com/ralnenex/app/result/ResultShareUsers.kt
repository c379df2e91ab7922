/*
 * Response whose data lists ShareUser entries and starts as an empty list.
 */
package com.ralnenex.app.result

import com.ralnenex.app.model.ShareUser

/**
 * 分享用户列表返回值
 */
class ResultShareUsers : Result() {
    var data = ArrayList<ShareUser>()
}
