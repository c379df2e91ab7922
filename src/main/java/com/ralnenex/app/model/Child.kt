package com.ralnenex.app.model

// 学生信息（getStudentInfoByStuId）

data class Child(
    var sex: Int = 0,               //性别 0 男 1 女
    var province: String = "",      //省份
    var city: String = "",          //城市
    var school: String = "",        //学校
    var grade: String = "",         //年级名称
    var glassesName: String = ""    //孩子昵称
)
