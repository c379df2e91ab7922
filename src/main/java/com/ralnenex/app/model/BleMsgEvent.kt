/*
 * Carries a single mutable ByteArray, msg, with no command attached.
 */
package com.ralnenex.app.model

data class BleMsgEvent(var msg: ByteArray)
