/*
 * Response whose Grade list is in a field named datas, not data, and starts empty.
 */
package com.ralnenex.app.result

import com.ralnenex.app.model.Grade

/**
 * 获取年级返回值
 */
class ResultGetGrade : Result() {
    var datas = ArrayList<Grade>()
}
