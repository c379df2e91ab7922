package com.ralnenex.app.model

// 年级

data class Grade(
    var name: String = ""   //年级名称
)
