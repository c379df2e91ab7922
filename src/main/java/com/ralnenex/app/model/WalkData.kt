/*
 * Mutable data class pairing a date and month string with a count.
 */
package com.ralnenex.app.model

data class WalkData(
    var dateStr: String,
    var count: Int,
    var monthStr: String
)
