package com.ralnenex.app.model

/**
 * 免打扰删除时的通知刷新
 */
class NotDisturbDelEvent
