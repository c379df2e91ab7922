package com.ralnenex.app.model

/**
 * 返回设备设置页面的通知事件
 */
class DeviceConfigEvent
