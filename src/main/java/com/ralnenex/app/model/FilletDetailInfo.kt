package com.ralnenex.app.model

// 坐姿矫正带今日详情

data class FilletDetailInfo(
    var timeStr: String = "",       //最后同步时间
    var electric: Int = 0,          //电量百分比
    var nearSeconds: Int = 0,       //低头秒数
    var skewSeconds: Int = 0,       //偏头秒数
    var todayUseMinutes: Int = 0,   //今日佩戴分钟数
    var nearCount: Int = 0,         //低头报警次数
    var skewCount: Int = 0,         //偏头报警次数
    var noPassSeconds: Int = 0      //未纠正秒数
)
