package com.ralnenex.app.model

/**
 * 近视详情实体类
 */
data class NearDetailInfo(

        var score:Int,                  //近视综合分数
        var nearNoRedress:Int,          //近视不纠正
        var avgNear:Int,                //平均近视时间
        var nearMinutes:Int,            //近视时间
        var accuracyUseMinutes:Int,     //精准使用时间
        var isAlarm:Int,                //提示铃声
        var accuracy:Int,               //屏幕精准度
        var near:Int,
        var todayUseMinutes:Int         //今日使用时间
)
