/*
 * Response whose data holds a single ShareUser and is null until set.
 */
package com.ralnenex.app.result

import com.ralnenex.app.model.ShareUser

/**
 * 根据电话号查询User返回值
 */
class ResultGetUserByPhone : Result() {
    var data: ShareUser? = null
}
