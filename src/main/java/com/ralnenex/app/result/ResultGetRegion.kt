/*
 * Response whose data is a plain list of strings and starts as an empty list.
 */
package com.ralnenex.app.result

/**
 * 获取行政区返回值
 */
class ResultGetRegion : Result() {
    var data = ArrayList<String>()
}
