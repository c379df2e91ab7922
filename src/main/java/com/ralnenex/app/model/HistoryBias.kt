package com.ralnenex.app.model

// 历史偏头信息

data class HistoryBias(
    var avgScore: Int = 0,      //平均分数
    var sumDays: Int = 0,       //累计佩戴天数
    var useEyes: Int = 0,       //正确用眼
    var rightMinutes: Int = 0,  //正确用眼分钟数
    var skewMinutes: Int = 0    //偏头分钟数
)
