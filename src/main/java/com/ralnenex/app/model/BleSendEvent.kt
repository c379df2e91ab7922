/*
 * Carries only a BleCmd, with no payload bytes, in one mutable record.
 */
package com.ralnenex.app.model

import com.ralnenex.app.constants.BleCmd

data class BleSendEvent(var bleCmd: BleCmd)
