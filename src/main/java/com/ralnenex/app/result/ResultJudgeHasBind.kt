/*
 * Response that adds a single hasBind flag, which stays false unless it is set.
 */
package com.ralnenex.app.result

/**
 * 判断用户为家长时是否已经绑定了学生
 */
class ResultJudgeHasBind : Result() {
    var hasBind = false
}
