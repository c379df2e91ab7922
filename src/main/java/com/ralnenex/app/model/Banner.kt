/*
 * Mutable banner record holding position, title, type, introduction, creation time and picture
 * references.
 */
package com.ralnenex.app.model

data class Banner(
    var id: Long,
    var position: Int,
    var title: String,
    var type: String,
    var introduce: String,
    var createTime: String,
    var pic: String,
    var picUrl: String
)
