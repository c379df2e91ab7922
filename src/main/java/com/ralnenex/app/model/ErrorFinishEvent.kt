package com.ralnenex.app.model

/**
 * 蓝牙指令出错后关闭设备页面的通知事件
 */
class ErrorFinishEvent
