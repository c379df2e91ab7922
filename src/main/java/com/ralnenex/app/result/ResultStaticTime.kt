/*
 * Response whose NotDisturb entries are in a field named list, not data, and start empty.
 */
package com.ralnenex.app.result

import com.ralnenex.app.model.NotDisturb

/**
 * 静音时段设置值
 */
class ResultStaticTime : Result() {
    var list = ArrayList<NotDisturb>()
}
