package com.ralnenex.app.model

/**
 * 免打扰增加是的通知事件
 */
class NotDisturbAddEvent
