/*
 * Mutable data class holding one sleep record's times, durations, score and state.
 */
package com.ralnenex.app.model

data class SleepDetailInfo(
    var upTime: String,
    var score: Int,
    var sleepMinute: Int,
    var dateStr: String,
    var sleepTime: String,
    var sleepHours: Double,
    var state: Int,
    var standardSleepMinutes: Int
)
