/*
 * Holds app-wide state in one singleton: server domain, storage folders, screen size, version, the
 * current user and request headers. init fills these in a fixed order, and the key-value store and
 * Gson must exist before the saved user is read back, so loadUserInfo runs last. login, logout and
 * updateUserInfo write the user as JSON under "sp_user_info" so it survives restarts. The header
 * map is kept only in memory.
 */
package com.ralnenex.app

import android.content.Context
import com.google.gson.Gson
import com.tencent.mmkv.MMKV
import com.ralnenex.app.model.User
import com.ralnenex.common.util.L
import com.ralnenex.common.util.ScreenUtil
import com.ralnenex.common.util.VersionUtil
import java.io.File
import java.lang.reflect.Type

object F {
    /**
     * Must be set before init, since it picks both the logging mode and which domain string is
     * used.
     */
    var isDebug = false

    /**
     * 后台接口地址
     */
    var domain = ""

    var VERSION_CODE = 0
    var VERSION_NAME = ""

    /**
     * Replaced by the stored user during init; login and logout then call update on this instance
     * rather than reassigning it.
     */
    var mUser: User = User()

    /**
     * Both are lateinit, so any get, put or JSON call before init throws an uninitialized-property
     * exception.
     */
    private lateinit var mKv: MMKV
    private lateinit var mGson: Gson

    /**
     * App 数据文件夹的绝对路径
     */
    var imageFolder = ""
    var downloadFolder = ""

    /**
     * 上传文件地址前缀
     */
    var uploadPrefix = ""

    var mDisplayWidth = 0
    var mDisplayHeight = 0

    /**
     * Nothing here is persisted, so after a restart there is no Authorization entry until
     * setAccessToken is called again.
     */
    var headers: MutableMap<String, String> = mutableMapOf()

    /**
     * 各变量初始化
     */
    fun init(context: Context) {
        if (isDebug) {
            L.enableLogging()
        } else {
            L.disableLogging()
        }
        initDomain(context)
        initAppDataFolderPath(context)
        initDisplayInfo(context)
        initPrefAndGson(context)
        initVersionInfo(context)
        this.loadUserInfo(context)
    }

    private fun initDomain(context: Context) {
        domain = if (isDebug) context.getString(R.string.test_domain)
        else context.getString(R.string.domain)
        L.d("domain", "domain:" + domain)
        // Derived from domain, so a domain "d" gives "d/upload/".
        uploadPrefix = domain + "/upload/"
        L.d("uploadPrefix", "uploadPrefix:" + uploadPrefix)
    }

    private fun initAppDataFolderPath(context: Context) {
        // Missing folders are created, so later code can write files into them directly.
        imageFolder = context.getExternalFilesDir("image")!!.absolutePath

        if (!File(imageFolder).exists()) {
            File(imageFolder).mkdirs()
        }

        downloadFolder = context.getExternalFilesDir("download")!!.absolutePath

        if (!File(downloadFolder).exists()) {
            File(downloadFolder).mkdirs()
        }
    }

    private fun initDisplayInfo(context: Context) {
        mDisplayWidth = ScreenUtil.getDisplayWidth(context)
        mDisplayHeight = ScreenUtil.getDisplayHeight(context)
        L.d(
            "initDisplayInfo",
            "Width:$mDisplayWidth,Height:$mDisplayHeight"
        )
    }

    private fun initPrefAndGson(context: Context) {
        // Requires MMKV.initialize to have run first, which the application class does before
        // calling init.
        mKv = MMKV.defaultMMKV()
        mGson = Gson()
    }

    private fun initVersionInfo(context: Context) {
        VERSION_CODE = VersionUtil.getVersionCode(context)
        VERSION_NAME = VersionUtil.getVersionName(context)
    }

    private fun loadUserInfo(context: Context) {
        // On first launch nothing is stored, so the JSON of a default User is the fallback, and it
        // decodes to a default User.
        L.json(getString("sp_user_info", toJson(User())) ?: "")
        mUser = fromJson<User>(
            getString("sp_user_info", toJson(User())) ?: "",
            User::class.java
        )
        isLogin()
    }

    fun isLogin(): Boolean {
        return mUser.isLogin
    }

    fun login(context: Context, user: User) {
        // Marked before merging, so the persisted copy records the login.
        user.isLogin = true
        mUser.update(user)
        updateUserInfo()
    }

    fun logout(context: Context) {
        // Drops the header, passes a fresh User to update, then persists the result.
        removeAccessToken()
        mUser.update(User())
        this.updateUserInfo()
    }

    /**
     * 更新用户信息
     */
    fun updateUserInfo() {
        // Any change to mUser that skips this call is lost on restart.
        putString("sp_user_info", toJson(mUser))
    }

    fun setAccessToken(token: String) {
        // The token is prefixed, so "abc" becomes "Basic abc".
        putHeader("Authorization", "Basic $token")
    }

    //清除登录凭证
    fun removeAccessToken() {
        removeHeader("Authorization")
    }

    private fun putHeader(key: String, value: String) {
        headers.put(key, value)
    }

    private fun removeHeader(key: String) {
        headers.remove(key)
    }

    fun putString(key: String, value: String) {
        mKv.encode(key, value)
    }

    fun getString(key: String, defValue: String): String? {
        return mKv.decodeString(key, defValue)
    }

    fun putBoolean(key: String, value: Boolean) {
        mKv.encode(key, value)
    }

    fun getBoolean(key: String, defValue: Boolean): Boolean {
        return mKv.decodeBool(key, defValue)
    }

    fun putLong(key: String, value: Long) {
        mKv.encode(key, value)
    }

    fun getLong(key: String, defValue: Long): Long {
        return mKv.decodeLong(key, defValue)
    }

    fun putInt(key: String, value: Int) {
        mKv.encode(key, value)
    }

    fun getInt(key: String, defValue: Int): Int {
        return mKv.decodeInt(key, defValue)
    }

    /**
     * Gson 工具方法
     */

    fun toJson(src: Any): String {
        return mGson.toJson(src)
    }

    fun <T> fromJson(json: String, clazz: Class<T>): T {
        return mGson.fromJson(json, clazz)
    }

    fun <T> fromJson(json: String, typeOfT: Type): T {
        return mGson.fromJson(json, typeOfT)
    }
}
