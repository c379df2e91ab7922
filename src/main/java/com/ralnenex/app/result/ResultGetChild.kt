/*
 * Response whose data holds one Child and is null until set.
 */
package com.ralnenex.app.result

import com.ralnenex.app.model.Child

/**
 * 获取家长学生信息返回值
 */
class ResultGetChild : Result() {
    var data: Child? = null
}
