/*
 * Base response holding a private status code; isSuccess and isLoginInvalid compare it against
 * ResponseCode values.
 */
package com.ralnenex.app.result

import com.ralnenex.app.constants.ResponseCode

open class Result {
    private var code = 0
    var msg = ""

    val isSuccess get() = code == ResponseCode.SUCCESS.code

    val isLoginInvalid get() = code == ResponseCode.ERROR_102.code
}
