package com.ralnenex.app.model

/**
 * 关闭加载框的通知事件
 */
class DismissLoadingEvent
