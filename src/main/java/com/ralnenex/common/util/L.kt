package com.ralnenex.common.util

import com.orhanobut.logger.Logger

/**
 * 日志工具: a switchable facade over Logger, whose adapter CMApplication.initLogger installs.
 * While logging is disabled every call is dropped.
 */
object L {

    /**
     * On by default, so logs are written until disableLogging is called.
     */
    private var enabled = true

    fun enableLogging() {
        enabled = true
    }

    fun disableLogging() {
        enabled = false
    }

    fun d(msg: String) {
        if (enabled) Logger.d(msg)
    }

    fun d(tag: String, msg: String) {
        // The tag applies to this one call only.
        if (enabled) Logger.t(tag).d(msg)
    }

    fun e(tag: String, msg: String) {
        if (enabled) Logger.t(tag).e(msg)
    }

    fun json(json: String) {
        if (enabled) Logger.json(json)
    }
}
