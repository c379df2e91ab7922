/*
 * Pairs a BleCmd with its raw ByteArray payload in one mutable record.
 */
package com.ralnenex.app.model

import com.ralnenex.app.constants.BleCmd

data class BleRecEvent(var bleCmd: BleCmd, var msg: ByteArray)
