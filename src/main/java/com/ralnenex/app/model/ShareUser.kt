package com.ralnenex.app.model

// 被分享数据的用户信息

data class ShareUser(
        var phoneNumber:String,     //分享者手机号
        var userId:Long,            //会员ID
        var userName:String         //分享者会员名称
)
