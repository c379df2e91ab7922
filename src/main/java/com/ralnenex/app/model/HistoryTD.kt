package com.ralnenex.app.model

// 坐姿矫正带历史信息

data class HistoryTD(
    var nearMinutes: Int = 0,   //低头总分钟数
    var skewMinutes: Int = 0    //偏头总分钟数
)
