/*
 * Maps numeric server response codes to names. getNameByCode scans the entries in declaration
 * order and returns the first matching name, or null when no entry matches.
 */
package com.ralnenex.app.constants

enum class ResponseCode(var cName: String, var code: Int) {
    SUCCESS("", 0),
    ERROR_102("", 401);

    companion object {

        fun getNameByCode(code: Int): String? {
            ResponseCode.values().forEach {
                if (it.code == code) {
                    return it.cName
                }
            }
            return null
        }

    }


}
