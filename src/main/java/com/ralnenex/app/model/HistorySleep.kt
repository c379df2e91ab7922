package com.ralnenex.app.model

// 历史睡眠信息

data class HistorySleep(
    var avgScore: Int = 0,              //平均分数
    var standardDaysCount: Int = 0      //达标的天数
)
