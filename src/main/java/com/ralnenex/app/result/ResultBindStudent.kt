/*
 * Response that adds only a studentId string, which starts as an empty string.
 */
package com.ralnenex.app.result

/**
 * 绑定学生返回值
 */
class ResultBindStudent : Result() {
    var studentId = ""
}
