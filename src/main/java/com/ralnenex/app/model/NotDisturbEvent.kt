package com.ralnenex.app.model

/**
 * 免打扰同步
 */
class NotDisturbEvent
