package com.ralnenex.app.model

/**
 * 设备类别（添加设备时选择）
 */
class DeviceCategory(
    val resid: Int,         //类别图片资源
    val name: String,       //类别名称
    val deviceType: Int     //设备类型 0 EV镜 1 坐姿矫正带
)
