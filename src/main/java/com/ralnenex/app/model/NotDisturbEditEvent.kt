package com.ralnenex.app.model

/**
 * 编辑免打扰后通知同步
 */
class NotDisturbEditEvent
