/*
 * Holds one date's sleep and wake times as strings.
 */
package com.ralnenex.app.model

data class SleepData(
         var upTime:String,         //清醒时间
         var dateStr:String,        //日期
         var sleepTime: String      //睡觉时间
)
