/*
 * Robolectric tests that drive the account screens against the local server behind the inherited
 * helpers: each test clicks and types into real activities and dialogs, waits until the app's
 * replies are handled, then checks the screen and reads back what was stored through direct post
 * calls. Helpers here find a showing dialog by a view id inside it, type one character at a time,
 * and wait until the app's own HTTP client is idle.
 */
package com.ralnenex.app

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.daimajia.numberprogressbar.NumberProgressBar
import com.ralnenex.app.activity.AgreementActivity
import com.ralnenex.app.activity.LoginActivity
import com.ralnenex.app.activity.MainActivity
import com.ralnenex.app.activity.ModifyAvatarActivity
import com.ralnenex.app.model.User
import com.ralnenex.app.service.DownloadService
import com.ralnenex.app.view.mediapicker.activity.MediaPickerActivity
import com.zhy.http.okhttp.OkHttpUtils
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** The account jobs: log in, agreement, Mine, name, avatar, phone, sharing, log out and app update. */
class AccountTest : AppTest() {

    /** FileProvider keeps the roots it read in a static cache, and each test has a files folder of its own. */
    @Before
    fun forgetFileProviderRoots() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    /** The last shown dialog still showing that has the view [id]. */
    private fun dialog(id: Int): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(id) != null }
    /**
     * Null when no showing dialog has that view, which lets waitFor poll it before the dialog
     * appears.
     */
    private fun dialogText(id: Int) = dialog(id)?.findViewById<TextView>(id)?.text?.toString()
    private fun clickDialog(id: Int) = dialog(id)!!.findViewById<View>(id).performClick()
    /**
     * performClick runs the listener even on a disabled view, so this assert is what makes a click
     * on a disabled button fail the test.
     */
    private fun Activity.click(id: Int) = findViewById<View>(id).let { assertTrue(it.isEnabled); it.performClick() }
    /**
     * Appending one character at a time fires text watchers per keystroke as typing would, so a
     * separating field such as the phone box reformats as it goes.
     */
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).run { setText(""); text.forEach { append(it.toString()) } }

    /** The app's HTTP client has nothing running or queued, and the replies it posted are handled. */
    private fun quiet() {
        // Reflection reads the private static client of OkHttpUtils, the one the app's requests go
        // through.
        val client = OkHttpUtils::class.java.getDeclaredField("client").apply { isAccessible = true }.get(null) as OkHttpClient
        waitFor("requests") { client.dispatcher().runningCallsCount() + client.dispatcher().queuedCallsCount() == 0 }
        // Replies reach the screen through tasks posted to the main thread, so those are run after
        // the dispatcher empties.
        idle()
    }

    /** Logs [phone] in on the server only (registering it if new), and returns its token. */
    private fun register(phone: String): String {
        // The bzid from the code reply goes back under the key bzild, with the code the server
        // recorded for this phone.
        val bzid = post("getVerificationCode", "phone_number" to phone)["bzid"].asString
        return post("registeByPhone", "phone_number" to phone, "code" to server.smsCode(phone), "bzild" to bzid)["token"].asString
    }

    /**
     * Defaults to the signed-in user's token, so after login it reads the account the screens just
     * changed.
     */
    private fun userInfo(token: String = F.mUser.token) = post("getUserInfo", "token" to token)["info"].asJsonObject

    /**
     * A separate client, so quiet() does not wait on these fetches; the call runs on the test
     * thread.
     */
    private fun fetch(url: String) = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().body()!!.bytes()

    /** Main on its Mine tab, with the reply of its user request shown. */
    private fun mine(): ActivityController<MainActivity> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The Mine tab's user request follows the click; idle and quiet wait until its reply is on
        // screen.
        main.get().click(R.id.main_tab_mine)
        idle()
        quiet()
        return main
    }

    private fun jpeg(file: File, w: Int, h: Int): File {
        // Solid red at quality 100 keeps the colour check after upload inside its narrow bounds
        // despite JPEG loss.
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        return file
    }

    @Test
    fun logInWithSmsCode() {
        val login = start(LoginActivity::class.java)
        login.type(R.id.login_et_phone, "13800000001")
        // The watcher inserts the spaces while the eleven digits are typed one by one.
        assertEquals("138 0000 0001", login.text(R.id.login_et_phone))
        login.click(R.id.login_btn_get_captcha)
        waitFor("code") { toast() == "验证码已发送" }
        // Right after the code is sent, the button counts down and stays disabled.
        assertEquals("59秒后重试", login.text(R.id.login_btn_get_captcha))
        assertFalse(login.findViewById<View>(R.id.login_btn_get_captcha).isEnabled)
        login.type(R.id.login_et_captcha, server.smsCode("13800000001"))
        login.findViewById<CheckBox>(R.id.login_cb_agreement).performClick()
        login.click(R.id.login_btn_login)
        waitFor("main") { shadowOf(login).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, started(login)!!.component!!.className)
        assertTrue(login.isFinishing)
        // The login is kept as JSON under sp_user_info; its token is checked against the server
        // below.
        val stored = F.fromJson(F.getString("sp_user_info", "")!!, User::class.java)
        assertTrue(stored.isLogin)
        assertEquals("13800000001", stored.phoneNumber)
        assertEquals("13800000001", userInfo(stored.token)["phoneNumber"].asString)
        // After idle(60000) the countdown has ended and the button label is back.
        idle(60000)
        assertEquals("获取验证码", login.text(R.id.login_btn_get_captcha))
    }

    @Test
    fun loginStopsAtEachMissingOrWrongField() {
        val login = start(LoginActivity::class.java)
        fun loginSays(message: String) {
            login.click(R.id.login_btn_login)
            assertEquals(message, toast())
        }
        // Each loginSays call clicks login and expects the toast for the first field that still
        // fails, in this order.
        loginSays("请输入手机号")
        login.type(R.id.login_et_phone, "1380000")
        // Seven digits are too few, and the code button stays disabled.
        assertFalse(login.findViewById<View>(R.id.login_btn_get_captcha).isEnabled)
        loginSays("请输入正确的手机号")
        login.type(R.id.login_et_phone, "13800000001")
        login.click(R.id.login_btn_get_captcha)
        waitFor("code") { server.smsCode("13800000001") != null }
        loginSays("请输入验证码")
        // Picks a code sure to differ from the one the server sent.
        login.type(R.id.login_et_captcha, if (server.smsCode("13800000001") == "000000") "111111" else "000000")
        loginSays("请阅读并同意用户注册协议")
        login.findViewById<CheckBox>(R.id.login_cb_agreement).isChecked = true
        login.click(R.id.login_btn_login)
        // A wrong code is refused by the server and shown in a dialog, not a toast; nothing is
        // stored and no screen opens.
        waitFor("refusal") { dialogText(R.id.new_hint_tv_title) == "验证码错误" }
        assertFalse(F.isLogin())
        assertNull(started(login))
    }

    @Test
    fun agreementLinkShowsServerText() {
        val login = start(LoginActivity::class.java)
        login.click(R.id.login_tv_agreement)
        val agreement = open(started(login)!!)
        assertTrue(agreement is AgreementActivity)
        waitFor("agreement") { agreement.text(R.id.agreement_tv_title) == "用户注册协议" }
        assertTrue(agreement.text(R.id.agreement_tv_content).startsWith("欢迎使用本应用。\n一、您用手机号和短信验证码注册并登录。"))
    }

    @Test
    fun mineShowsUserThenLogsOut() {
        val token = login()
        // The avatar URL is set on the server before Mine loads, so the first user request returns
        // it.
        post("upHeadPortrait", "token" to token, "url" to "http://localhost:18080/upload/news.png")
        val main = mine().get()
        assertEquals("用户0001", main.text(R.id.mine_tv_username))
        assertEquals("13800000001", main.text(R.id.mine_tv_phone))
        assertEquals("当前版本：v1.0.0", main.text(R.id.mine_tv_version))
        val avatar = main.findViewById<ImageView>(R.id.mine_img_avatar)
        // Waits on the decoded bitmap, so it passes only after the image load finishes.
        waitFor("avatar") { (avatar.drawable as? BitmapDrawable)?.bitmap?.width == 64 }
        main.click(R.id.mine_btn_logout)
        assertEquals("是否退出当前账号？", dialogText(R.id.new_alerts_tv_message))
        clickDialog(R.id.new_alerts_btn_yes)
        assertFalse(F.isLogin())
        // Logout removes the token from the stored user as well as clearing the login flag.
        assertFalse(F.getString("sp_user_info", "")!!.contains(token))
        val next = started(main)!!
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        // The exact flag value means login opens as a new task that clears the old one, with no
        // other flag set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags)
    }

    @Test
    fun expiredLoginOnActivityOrFragmentSendsBackToLogin() {
        fun hintSendsToLogin(main: Activity) {
            waitFor("hint") { dialogText(R.id.new_hint_tv_title) == "登录失效，请重新登录" }
            clickDialog(R.id.new_hint_btn_confirm)
            assertFalse(F.isLogin())
            val next = started(main)!!
            assertEquals(LoginActivity::class.java.name, next.component!!.className)
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags)
        }
        F.login(app, User().apply { token = "expired" })
        val main = start(MainActivity::class.java)
        hintSendsToLogin(main) // the activity's update check got 401
        // The first hint logged the user out, so an expired login is stored again before the Mine
        // tab is opened.
        F.login(app, User().apply { token = "expired" })
        main.click(R.id.main_tab_mine)
        hintSendsToLogin(main) // the Mine fragment's user request got 401
    }

    @Test
    fun changeUserName() {
        login()
        val main = mine()
        main.get().click(R.id.mine_ll_username)
        // Pausing and later resuming Main stands for leaving it for the edit screen and coming
        // back.
        main.pause()
        val edit = open(started(main.get())!!)
        edit.click(R.id.modify_username_ll_edit)
        // An empty name gives the hint at once, with no wait.
        edit.type(R.id.modify_username_et_username, "")
        edit.click(R.id.modify_username_ll_save)
        assertEquals("请输入用户名", dialogText(R.id.new_hint_tv_title))
        clickDialog(R.id.new_hint_btn_confirm)
        edit.type(R.id.modify_username_et_username, "小王")
        edit.click(R.id.modify_username_ll_save)
        // Saving has ended when the edit button is visible again; the server then holds the new
        // name.
        waitFor("saved") { edit.findViewById<View>(R.id.modify_username_ll_edit).visibility == View.VISIBLE }
        assertEquals("小王", userInfo()["userName"].asString)
        edit.click(R.id.btn_back)
        main.resume()
        quiet()
        // Mine shows the new name only after the resume's requests are done.
        assertEquals("小王", main.get().text(R.id.mine_tv_username))
    }

    @Test
    fun changeAvatarFromGallery() {
        login()
        // Storage permissions are granted up front so no permission request stops the gallery
        // flow.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val main = mine()
        main.get().click(R.id.mine_ll_avatar)
        main.pause()
        val screen = open(started(main.get())!!)
        screen.click(R.id.modify_avatar_btn_select_from_gallery)
        val pick = shadowOf(screen).nextStartedActivityForResult
        // Robolectric does not run started activities, so the picker is built from its intent,
        // given the gallery result, and its own result is passed back to the avatar screen by
        // hand.
        val picker = Robolectric.buildActivity(MediaPickerActivity::class.java, pick.intent).setup().get()
        val gallery = shadowOf(picker).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.action)
        val photo = Uri.fromFile(jpeg(File(app.cacheDir, "photo.jpg"), 300, 200))
        shadowOf(picker).receiveResult(gallery, Activity.RESULT_OK, Intent().setData(photo))
        shadowOf(screen).receiveResult(pick.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        val crop = shadowOf(screen).nextStartedActivityForResult.intent
        assertEquals(1, crop.getIntExtra("aspect_x", 0) / crop.getIntExtra("aspect_y", 0))
        val cropped = crop.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The crop result is a 200 by 200 JPEG written at the output path the crop intent names.
        jpeg(File(cropped.path!!), 200, 200)
        shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped))
        // Only the next upFile reply is the error; the second save below gets the normal reply.
        server.answerNext("upFile", """{"code":1,"msg":"文件过大"}""")
        screen.click(R.id.modify_avatar_ll_save)
        waitFor("refused") { dialogText(R.id.new_hint_tv_title) == "文件过大" }
        // After the refusal the loading dialog is gone and the server still has no avatar.
        assertNull(dialog(R.id.loading_tv_text))
        assertEquals("", userInfo()["headPortrait"].asString)
        clickDialog(R.id.new_hint_btn_confirm)
        screen.click(R.id.modify_avatar_ll_save)
        waitFor("saved") { dialogText(R.id.new_hint_tv_title) == "头像修改成功" }
        clickDialog(R.id.new_hint_btn_confirm)
        assertTrue(screen.isFinishing)
        val url = userInfo()["headPortrait"].asString
        // The uploaded image is fetched from the stored URL and decoded to check its size and that
        // its centre is still red.
        val served = fetch(url).let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        assertEquals(200, served.width)
        val pixel = served.getPixel(100, 100)
        assertTrue(Color.red(pixel) > 240 && Color.green(pixel) < 16 && Color.blue(pixel) < 16)
        main.resume()
        quiet()
        assertEquals(url, F.mUser.headPortrait)
        val avatar = main.get().findViewById<ImageView>(R.id.mine_img_avatar)
        // The avatar view is checked by the width of its bitmap, 100 here, once loading ends.
        waitFor("avatar") { (avatar.drawable as? BitmapDrawable)?.bitmap?.width == 100 }
    }

    @Test
    fun avatarCameraGoesToSquareCropAndSaveWantsACrop() {
        login()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val screen = start(ModifyAvatarActivity::class.java)
        // Saving with no picture chosen only brings the hint.
        screen.click(R.id.modify_avatar_ll_save)
        assertEquals("请上传头像", dialogText(R.id.new_hint_tv_title))
        clickDialog(R.id.new_hint_btn_confirm)
        screen.click(R.id.modify_avatar_btn_capture)
        val camera = shadowOf(screen).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        val shot = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The photo file is written into F.imageFolder under the last path segment of the URI the
        // camera intent asked to write to.
        val file = jpeg(File(F.imageFolder, shot.lastPathSegment!!), 400, 300)
        // The result carries no data; the crop below still gets the photo through the output URI
        // given earlier.
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null)
        val crop = shadowOf(screen).nextStartedActivityForResult
        assertEquals(6709, crop.requestCode)
        assertEquals(Uri.fromFile(file), crop.intent.data)
        // Cancelling the crop leaves no avatar, so save asks for one again.
        shadowOf(screen).receiveResult(crop.intent, Activity.RESULT_CANCELED, null)
        screen.click(R.id.modify_avatar_ll_save)
        assertEquals("请上传头像", dialogText(R.id.new_hint_tv_title))
    }

    @Test
    fun changePhone() {
        login("13800000001")
        // The stored last account is set to the current phone before the change screen opens.
        F.putString("last_login_account", "13800000001")
        val main = mine()
        main.get().click(R.id.mine_ll_phone)
        val screen = open(started(main.get())!!)
        // The screen starts with the current phone, spaced by its field's formatting.
        assertEquals("138 0000 0001", screen.text(R.id.modify_phone_et_phone))
        screen.type(R.id.modify_phone_et_phone, "13700000003")
        screen.click(R.id.modify_phone_btn_get_captcha)
        waitFor("code") { toast() == "验证码已发送" }
        screen.type(R.id.modify_phone_et_captcha, server.smsCode("13700000003"))
        screen.click(R.id.modify_phone_ll_save)
        waitFor("saved") { dialogText(R.id.new_hint_tv_title) == "手机号修改成功" }
        clickDialog(R.id.new_hint_btn_confirm)
        assertTrue(screen.isFinishing)
        val me = userInfo()
        assertEquals("13700000003", me["phoneNumber"].asString)
        // The new phone logs into the same user id, while the old phone now registers as a
        // different user.
        assertEquals(me["id"], userInfo(register("13700000003"))["id"])
        assertTrue(me["id"] != userInfo(register("13800000001"))["id"])
    }

    @Test
    fun shareWithRegisteredPhoneThenUnshare() {
        login()
        register("13900000002")
        val main = mine()
        main.get().click(R.id.mine_ll_family_share)
        val screen = open(started(main.get())!!)
        val list = screen.findViewById<RecyclerView>(R.id.share_user_rv_user)
        // A phone with no account is refused by toast before any dialog.
        screen.type(R.id.share_user_et_account, "13600000009")
        screen.click(R.id.share_user_ll_confirm)
        waitFor("refusal") { toast() == "该用户未注册" }
        screen.type(R.id.share_user_et_account, "13900000002")
        screen.click(R.id.share_user_ll_confirm)
        waitFor("ask") { dialogText(R.id.new_alerts_tv_message) == "分享您的设备给用户0002？" }
        clickDialog(R.id.new_alerts_btn_yes)
        // After confirming, the list shows one row and the server lists one share user.
        waitFor("shared") { list.childCount == 1 }
        assertEquals("分享成功", toast())
        assertEquals("用户0002", list.getChildAt(0).findViewById<TextView>(R.id.item_share_user_tv_name).text)
        assertEquals(1, post("getShareUsers", "token" to F.mUser.token)["data"].asJsonArray.size())
        list.getChildAt(0).findViewById<View>(R.id.item_share_user_btn_unbind).performClick()
        assertEquals("取消分享给用户0002？", dialogText(R.id.new_alerts_tv_message))
        clickDialog(R.id.new_alerts_btn_yes)
        // Waits for both the empty list and the toast, since either may come first.
        waitFor("unshared") { list.adapter!!.itemCount == 0 && toast() == "已取消分享" }
        assertEquals(0, post("getShareUsers", "token" to F.mUser.token)["data"].asJsonArray.size())
    }

    @Test
    fun appUpdateDownloadsThenOffersInstall() {
        login()
        // The last argument is the forced flag; false keeps the close button visible.
        server.setAppVersion(2, "1.1.0", "修复已知问题", false)
        val intent = Intent(app, DownloadService::class.java)
        // The service is created by hand and its binder is registered so bindService with this
        // intent returns it.
        val service = Robolectric.buildService(DownloadService::class.java, intent).create()
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.component, service.get().onBind(intent))
        start(MainActivity::class.java)
        waitFor("dialog") { dialogText(R.id.version_update_tv_ver) == "是否升级到1.1.0版本？" }
        val update = dialog(R.id.version_update_tv_ver)!!
        assertEquals("修复已知问题", update.findViewById<TextView>(R.id.version_update_tv_desc).text)
        assertEquals(View.VISIBLE, update.findViewById<View>(R.id.version_update_btn_close).visibility)
        update.findViewById<View>(R.id.version_update_btn_update).performClick()
        assertEquals(intent.component, shadowOf(app).nextStartedService.component)
        // Robolectric does not run started services, so the start command is delivered directly.
        service.startCommand(0, 1)
        val install = update.findViewById<View>(R.id.version_update_btn_install)
        waitFor("download") { install.visibility == View.VISIBLE }
        assertEquals(100, update.findViewById<NumberProgressBar>(R.id.version_update_number_pb).progress)
        // The saved update.apk must match the bytes the server serves, byte for byte.
        assertTrue(File(F.downloadFolder, "update.apk").readBytes().contentEquals(fetch("http://localhost:18080/upload/app.apk")))
        // Drains activities started earlier so the next one read is the installer.
        while (shadowOf(app).nextStartedActivity != null) Unit
        install.performClick()
        val installer = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
    }

    @Test
    fun forcedUpdateCannotBeClosedAndNoNewerVersionShowsNothing() {
        login()
        server.setAppVersion(2, "1.1.0", "必须升级", true)
        start(MainActivity::class.java)
        waitFor("dialog") { dialogText(R.id.version_update_tv_ver) != null }
        val forced = dialog(R.id.version_update_tv_ver)!!
        // Back does not close a forced update dialog.
        forced.onBackPressed()
        assertTrue(forced.isShowing)
        assertEquals(View.GONE, forced.findViewById<View>(R.id.version_update_btn_close).visibility)
        // Dismissed by hand so the later lookup cannot find it.
        forced.dismiss()
        // Version 1 is the current v1.0.0, so with no newer version no dialog appears.
        server.setAppVersion(1, "1.0.0", "当前版本", true)
        start(MainActivity::class.java)
        quiet()
        assertNull(dialog(R.id.version_update_tv_ver))
    }
}
