/*
 * Holds the Bluetooth service and characteristic identifiers as compile-time string constants.
 */
package com.ralnenex.app.constants

object BleUUID {
    const val SERVICE_UUID = ""

    const val CHAR_UUID = ""
}
