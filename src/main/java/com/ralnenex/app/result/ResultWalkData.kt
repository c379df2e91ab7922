/*
 * Response whose data lists WalkData entries and starts as an empty list.
 */
package com.ralnenex.app.result

import com.ralnenex.app.model.WalkData

/**
 * 步数报告返回值
 */

class ResultWalkData : Result() {
    var data = ArrayList<WalkData>()
}
