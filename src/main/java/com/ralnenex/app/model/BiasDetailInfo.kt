/*
 * Mutable holder of nine integers covering score, accuracy, skew values, isAlarm and minute
 * counts.
 */
package com.ralnenex.app.model

data class BiasDetailInfo(
    var score: Int,
    var accuracyUseMinutes: Int,
    var isAlarm: Int,
    var avgSkew: Int,
    var accuracy: Int,
    var skewNoRedress: Int,
    var skewMinutes: Int,
    var todayUseMinutes: Int,
    var skew: Int
)
