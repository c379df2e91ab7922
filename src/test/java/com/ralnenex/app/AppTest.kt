package com.ralnenex.app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.NumberPicker
import android.widget.TextView
import com.clj.fastble.FakeUnits
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.ralnenex.app.model.Device
import com.ralnenex.app.model.User
import de.greenrobot.event.EventBus
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer
import java.time.Duration

/**
 * Base of the job tests: a fresh stand-in server on the app's `domain` port and fresh stand-in BLE units for each test,
 * and the helpers that let the app's own screens run against them.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: StubServer
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startStandIns() {
        // The port must match the one in the URL that post builds and the port the app sends its
        // requests to.
        server = StubServer(18080)
        server.start()
        // Resets the FakeUnits units so each test starts from their initial state.
        FakeUnits.reset()
        // A fresh EventBus as well: screens of an earlier test in this sandbox are never destroyed and stay registered.
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
    }

    @After
    fun stopServer() {
        server.stop()
    }

    /** Runs the main looper for [ms] of its clock (posted callbacks, animations, stand-in unit replies). */
    fun idle(ms: Long = 50) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Idles the main looper until [cond] holds, while the app's requests go to the server on their own threads. */
    fun waitFor(what: String, cond: () -> Boolean) {
        // The limit is 20 s of wall-clock time, not looper time, because the replies come from
        // other threads.
        val end = System.currentTimeMillis() + 20000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            // Each pass moves the looper clock on by 50 ms. The sleep gives the request threads
            // real time to answer.
            idle()
            Thread.sleep(5)
        }
    }

    /** Posts a form to the server as the app does, and returns the reply. */
    fun post(cmd: String, vararg form: Pair<String, Any>): JsonObject {
        val body = FormBody.Builder().apply { form.forEach { add(it.first, it.second.toString()) } }.build()
        val request = Request.Builder().url("http://localhost:18080/app/$cmd").post(body).build()
        // The reply must be a JSON object, or parsing throws. `use` closes the response once its
        // body has been read.
        OkHttpClient().newCall(request).execute().use { return JsonParser.parseString(it.body()!!.string()).asJsonObject }
    }

    /** Registers [phone] with the server through its SMS code and stores the login in the app, as LoginActivity does. */
    fun login(phone: String = "13800000001"): String {
        val bzid = post("getVerificationCode", "phone_number" to phone)["bzid"].asString
        // Needs the bzid from the code request and the code the server keeps for this phone.
        // "bzild" is sent exactly as named.
        val token = post("registeByPhone", "phone_number" to phone, "code" to server.smsCode(phone), "bzild" to bzid)["token"].asString
        F.login(app, User().apply { this.token = token })
        return token
    }

    /** Creates a child on the server and binds [mac] to it, as the add-device screens do; returns the device the lists show. */
    fun boundDevice(token: String, mac: String = FakeUnits.EV_MAC, type: Int = 0, name: String = "小明"): Device {
        val id = post("bindStudent", "token" to token, "province" to "北京市", "city" to "北京市", "school" to "实验小学",
            "grade" to "一年级", "sex" to 0, "glassesName" to name)["studentId"].asString
        post("bindGlasses0203", "token" to token, "studentId" to id, "glassBleAddress" to mac, "deviceType" to type)
        val list = post("glassesList", "token" to token)["data"].asJsonArray
        // Throws if no listed device has this MAC as its bleDress.
        return Gson().fromJson(list.first { it.asJsonObject["bleDress"].asString == mac }, Device::class.java)
    }

    /** Bluetooth on, BLE supported, location on and every permission the scan asks for granted. */
    fun bluetoothOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        val location = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    /** A finger pulling [frame] (a pull-to-refresh layout) down 300 dp from its top and letting go. */
    fun pullToRefresh(frame: View) {
        val t = SystemClock.uptimeMillis()
        // The distance is in pixels. For example, at density 1.0 it is 300 px, and at 2.0 it is
        // 600 px.
        val dy = frame.resources.displayMetrics.density * 300
        fun touch(action: Int, y: Float) =
            MotionEvent.obtain(t, t, action, frame.width / 2f, y, 0).also { frame.dispatchTouchEvent(it); it.recycle() }
        touch(MotionEvent.ACTION_DOWN, 1f)
        // Ten even steps. At density 1.0 the moves land at y = 31, 61, … 301.
        for (i in 1..10) touch(MotionEvent.ACTION_MOVE, 1f + dy * i / 10)
        touch(MotionEvent.ACTION_UP, 1f + dy)
    }

    fun <T : Activity> start(cls: Class<T>, extras: Bundle? = null): T {
        val intent = Intent(app, cls)
        if (extras != null) intent.putExtras(extras)
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // on return.
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** Starts the activity that [intent] names, as Android would on startActivity. */
    @Suppress("UNCHECKED_CAST")
    fun open(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

    /** The next activity [from] started, or null. */
    fun started(from: Activity): Intent? = shadowOf(from).nextStartedActivity

    /** The text of the latest toast the app showed (its toasts put their text in `tips_msg`). */
    fun toast(): String? = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.tips_msg)?.text?.toString()

    fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Drags [picker] as a finger would, one row per third of its height, until it shows [label], and lets go. */
    fun pick(picker: NumberPicker, label: String) {
        // The number of rows to move is the target index minus the current value. A positive count
        // drags up.
        val rows = picker.displayedValues.indexOf(label) - picker.value
        var t = SystemClock.uptimeMillis()
        var y = picker.height / 2f
        fun touch(action: Int) = MotionEvent.obtain(t, t, action, picker.width / 2f, y, 0)
            .also { picker.dispatchTouchEvent(it); it.recycle(); t += 500 }
        touch(MotionEvent.ACTION_DOWN)
        // The first move goes just past touch slop so the picker treats the gesture as a drag, not
        // a tap.
        y -= ViewConfiguration.get(picker.context).scaledTouchSlop + 1f
        touch(MotionEvent.ACTION_MOVE)
        // One row per third of the height. For example, with a 300 px picker and 2 rows, the
        // finger moves 200 px up.
        y -= picker.height / 3f * rows
        touch(MotionEvent.ACTION_MOVE)
        // An extra second before lifting keeps the release velocity low, so the wheel does not
        // fling past the row.
        t += 1000
        touch(MotionEvent.ACTION_UP)
        // Lets the wheel settle on a row before the shown value is checked.
        idle(1000)
        assertEquals(label, picker.displayedValues[picker.value])
    }
}
