package com.ralnenex.app.model

/**
 * 孩子添加或修改后的通知事件
 */
class ChildOpEvent
