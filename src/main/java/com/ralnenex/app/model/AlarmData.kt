/*
 * Mutable data holder for alarm counts, a description, and date, hour and month text.
 */
package com.ralnenex.app.model

data class AlarmData(
        var seriousCount: Int,
        var alarmCount: Int,
        var dateStr: String,
        var hourStr: String,
        var normalCount: Int,
        var descript: String,
        var month: String,
        var count: Int)
