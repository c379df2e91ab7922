package com.ralnenex.app.model

/**
 * 设备绑定或解绑后的通知事件
 */
class DeviceOpEvent
