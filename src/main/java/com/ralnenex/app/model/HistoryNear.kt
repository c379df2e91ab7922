package com.ralnenex.app.model

// 历史用眼过近信息

data class HistoryNear(
    var avgScore: Int = 0,      //平均分数
    var sumDays: Int = 0,       //累计佩戴天数
    var useEyes: Int = 0,       //正确用眼
    var rightMinutes: Int = 0,  //正确用眼分钟数
    var nearMinutes: Int = 0    //用眼过近分钟数
)
