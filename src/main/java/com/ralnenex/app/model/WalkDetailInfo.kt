/*
 * Mutable data class holding a score and count for one date string.
 */
package com.ralnenex.app.model

data class WalkDetailInfo(
    var score: Int,
    var dateStr: String,
    var count: Int
)
