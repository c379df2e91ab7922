package com.ralnenex.app.model

// 历史运动步数信息

data class HistoryWalk(
    var avgScore: Int,              //平均分数
    var standardDaysCount: Int      //达标的天数
)
