/*
 * Mutable user profile plus a login flag and token; update copies another user into it.
 */
package com.ralnenex.app.model

data class User(
    var id: String,
    var phoneNumber: String,
    var userName: String,
    var headPortrait: String
) {
    /**
     * Declared in the body, so equals, hashCode, copy and toString ignore isLogin and token.
     */
    var isLogin = false
    var token = ""

    constructor() : this("", "", "", "")

    fun update(user: User) {
        isLogin = user.isLogin
        token = user.token
        setUserInfo(user)
    }

    fun setUserInfo(user: User) {
        id = user.id
        phoneNumber = user.phoneNumber
        userName = user.userName
        headPortrait = user.headPortrait
    }
}
