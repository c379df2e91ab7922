/*
 * Covers adding, binding and unbinding devices from end to end: the server state comes from
 * AppTest's posts, and the BLE side comes from FakeUnits, whose clock, range and failures a test
 * sets before the screens scan. Tests move between screens by reading the intent the previous
 * activity recorded and opening it, so each hop also checks which activity the app chose. Lists
 * inside RecyclerViews and dialogs are measured and laid out by hand in `rows` so that their item
 * views exist. Each scan gets 12.5 seconds of main-looper time, the clock that idle advances.
 */
package com.ralnenex.app

import android.app.Activity
import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.clj.fastble.FakeUnits
import com.ralnenex.app.activity.AddDeviceActivity
import com.ralnenex.app.activity.FillChildInfoActivity
import com.ralnenex.app.activity.MainActivity
import com.ralnenex.app.activity.ev.DeviceEVConnectActivity
import com.ralnenex.app.activity.ev.DeviceEVDetailActivity
import com.ralnenex.app.activity.td.DeviceTDConnectActivity
import com.ralnenex.app.dialog.BleDeviceListDialog
import com.ralnenex.app.dialog.NewAlertsDialog
import com.ralnenex.app.dialog.SelectGradeDialog
import com.ralnenex.app.dialog.SelectRegionDialog
import com.ralnenex.app.model.Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class DeviceBindTest : AppTest() {

    /**
     * Measures the list at 1000 px wide and up to 2000 px tall, then lays it out so that each
     * adapter position has a view holder; any position that does not fit in that height fails on
     * the !!.
     */
    private fun rows(rv: RecyclerView): List<View> {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST))
        rv.layout(0, 0, 1000, rv.measuredHeight)
        return (0 until rv.adapter!!.itemCount).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    /**
     * Picks the last showing dialog of type T among all dialogs shown so far, because the latest
     * dialog can be of another type.
     */
    private inline fun <reified T : Dialog> shown(): T? = ShadowDialog.getShownDialogs().lastOrNull { it is T && it.isShowing } as T?

    private fun devicesTab(): Pair<MainActivity, View> {
        val main = start(MainActivity::class.java)
        main.findViewById<RadioButton>(R.id.main_tab_devices).performClick()
        idle(200)
        // The fragment is found by its simple class name, and its view is returned with the
        // activity so the tests can look up views in the devices tab.
        val frag = main.supportFragmentManager.fragments.first { it.javaClass.simpleName == "DevicesFragment" }
        return main to frag.requireView()
    }

    /**
     * Asserts that the recorded intent names cls before opening it, so a wrong hop fails here with
     * both class names.
     */
    private fun next(from: Activity, cls: Class<*>): Activity {
        val intent = started(from)!!
        assertEquals(cls.name, intent.component!!.className)
        return open(intent)
    }

    /** Next, then search on a bind screen, and a scan's worth of time. */
    private fun search(screen: Activity, next: Int, search: Int) {
        // Next and search are tapped together, and 12500 ms covers the scan and the units' replies
        // on the looper clock.
        screen.findViewById<View>(next).performClick()
        screen.findViewById<View>(search).performClick()
        idle(12500)
    }

    @Test
    fun addDeviceChoosesAKindThenAChildWithoutDevice() {
        // The account has one child without a device and one with a device, and the fill screen's
        // list should offer only the child without one.
        val token = login()
        val childId = post("bindStudent", "token" to token, "province" to "北京市", "city" to "北京市", "school" to "实验小学",
            "grade" to "一年级", "sex" to 1, "glassesName" to "小红")["studentId"].asString
        boundDevice(token, FakeUnits.EV_MAC, 0, "小明")
        val (main, devices) = devicesTab()
        devices.findViewById<View>(R.id.devices_btn_add_device).performClick()
        val add = next(main, AddDeviceActivity::class.java)
        val banner = add.findViewById<View>(R.id.add_device_convenient_banner) as android.view.ViewGroup
        // The banner's pages come from the add screen's load, so the wait on them comes before the
        // kinds list is read.
        waitFor("banner") { (banner.getChildAt(0) as ViewPager).adapter?.count ?: 0 > 0 }
        val kinds = rows(add.findViewById(R.id.add_device_rv_category))
        assertEquals(listOf("EV镜", "坐姿矫正带"), kinds.map { text(it, R.id.item_device_category_tv_name) })
        // The second kind leads, after the save, to the TD connect screen, with the chosen child's
        // id passed as student_id.
        kinds[1].performClick()
        val fill = next(add, FillChildInfoActivity::class.java)
        fill.findViewById<View>(R.id.fill_child_info_ll_children).performClick()
        val children = fill.findViewById<RecyclerView>(R.id.fill_child_info_rv_children)
        waitFor("children") { children.adapter!!.itemCount > 0 }
        val listed = rows(children)
        assertEquals(listOf("小红"), listed.map { text(it, R.id.item_child_exist_tv_name) })
        listed[0].performClick()
        waitFor("child info") { fill.findViewById<TextView>(R.id.fill_child_info_et_nickname).text.toString() == "小红" }
        assertTrue(fill.findViewById<RadioButton>(R.id.fill_child_info_rb_girl).isChecked)
        fill.findViewById<View>(R.id.fill_child_info_ll_save).performClick()
        val next = started(fill)!!
        assertEquals(DeviceTDConnectActivity::class.java.name, next.component!!.className)
        assertEquals(childId, next.getStringExtra("student_id"))
    }

    @Test
    fun scanAndBindForANewChildClosesTheAddScreensAndListsTheDevice() {
        val token = login()
        bluetoothOn()
        var now = 0L
        // The unit's clock reads now, so setting now moves the unit's time; the unit counts 1440
        // steps before binding and should count 0 after.
        FakeUnits.setClock { now }
        now = 10 * 3600_000L  // the unit is worn 07:00-10:00 of its first day before it is bound
        assertEquals(1440, FakeUnits.ev().steps())
        val (main, devices) = devicesTab()
        devices.findViewById<View>(R.id.devices_btn_add_device).performClick()
        val add = next(main, AddDeviceActivity::class.java)
        rows(add.findViewById(R.id.add_device_rv_category))[0].performClick()
        val fill = next(add, FillChildInfoActivity::class.java)
        fill.findViewById<View>(R.id.fill_child_info_ll_save).performClick()
        // An empty save is refused with the city message first, as on the add-child screen.
        assertEquals("请选择城市", toast())
        // Each picker is accepted at its default row by tapping select without dragging; the
        // select button is taken from whichever dialog type is showing.
        for (field in listOf(R.id.fill_child_info_tv_province, R.id.fill_child_info_tv_city, R.id.fill_child_info_tv_grade)) {
            fill.findViewById<View>(field).performClick()
            waitFor("picker") { shown<SelectRegionDialog>() ?: shown<SelectGradeDialog>() != null }
            (shown<SelectRegionDialog>()?.findViewById<View>(R.id.select_region_tv_select) ?: shown<SelectGradeDialog>()!!.findViewById<View>(R.id.select_grade_tv_select)).performClick()
        }
        fill.findViewById<EditText>(R.id.fill_child_info_et_school).setText("实验小学")
        fill.findViewById<EditText>(R.id.fill_child_info_et_nickname).setText("小明")
        fill.findViewById<View>(R.id.fill_child_info_ll_save).performClick()
        // The save posts the child first and only then records the next intent, so the test waits
        // for that intent.
        waitFor("child saved") { shadowOf(fill).peekNextStartedActivity() != null }
        val connect = next(fill, DeviceEVConnectActivity::class.java)
        search(connect, R.id.device_ev_connect_btn_next, R.id.device_ev_connect_btn_search)
        val list = shown<BleDeviceListDialog>()!!
        val units = rows(list.findViewById(R.id.ble_device_list_rv_device))
        // With the default FakeUnits setup the scan lists one unit, the EV unit.
        assertEquals(listOf(FakeUnits.EV_NAME), units.map { text(it, R.id.item_ble_device_tv_name) })
        units[0].performClick()
        // A finished bind closes the connect screen and also the add and fill screens behind it.
        waitFor("bound") { connect.isFinishing }
        assertTrue(add.isFinishing && fill.isFinishing)
        val bound = post("glassesList", "token" to token)["data"].asJsonArray.single().asJsonObject
        assertEquals(listOf(FakeUnits.EV_MAC, "0", "小明"), listOf("bleDress", "deviceType", "glassName").map { bound[it].asString })
        // The app stores this version string under the unit's MAC once the bind succeeds.
        assertEquals("Ver1.2.0", F.getString(FakeUnits.EV_MAC, ""))
        // After the bind, the unit's time no longer starts with "2000" and its step count has gone
        // from 1440 to 0.
        assertFalse(FakeUnits.ev().deviceTime().startsWith("2000"))
        assertEquals(0, FakeUnits.ev().steps())
        val rv = devices.findViewById<RecyclerView>(R.id.devices_rv_devices)
        // The devices tab picks up the new binding without a pull.
        waitFor("list") { rv.adapter!!.itemCount == 1 }
        assertEquals("小明", text(rows(rv)[0], R.id.item_device_tv_name))
    }

    @Test
    fun devicesListShowsEachKindRefreshesAndOpensDetail() {
        val token = login()
        boundDevice(token, FakeUnits.EV_MAC, 0, "小明")
        val (main, devices) = devicesTab()
        val rv = devices.findViewById<RecyclerView>(R.id.devices_rv_devices)
        waitFor("list") { rv.adapter!!.itemCount == 1 }
        // The second device is bound after the first load, so only the pull refresh can show it.
        boundDevice(token, FakeUnits.TD_MAC, 1, "小红")
        pullToRefresh(devices.findViewById(R.id.ptr_frame_layout))
        waitFor("refresh") { rv.adapter!!.itemCount == 2 }
        val items = rows(rv)
        // Each row reads type and then name: deviceType 0 shows EV and 1 shows TD.
        assertEquals(listOf("EV 小明", "TD 小红"), items.map { text(it, R.id.item_device_tv_type) + " " + text(it, R.id.item_device_tv_name) })
        val banner = devices.findViewById<android.view.ViewGroup>(R.id.devices_convenient_banner)
        assertTrue((banner.getChildAt(0) as ViewPager).adapter!!.count > 0)
        // The tap goes to the row's content view, which opens the EV detail screen with the Device
        // parcel under "device".
        items[0].findViewById<View>(R.id.item_device_rl_content).performClick()
        val detail = started(main)!!
        assertEquals(DeviceEVDetailActivity::class.java.name, detail.component!!.className)
        assertEquals(FakeUnits.EV_MAC, detail.getParcelableExtra<Device>("device")!!.bleDress)
    }

    @Test
    fun unbindAsksThenTheServerDropsTheBinding() {
        val token = login()
        boundDevice(token, FakeUnits.TD_MAC, 1, "小红")
        val (_, devices) = devicesTab()
        val rv = devices.findViewById<RecyclerView>(R.id.devices_rv_devices)
        waitFor("list") { rv.adapter!!.itemCount == 1 }
        rows(rv)[0].findViewById<View>(R.id.item_device_btn_unbind).performClick()
        val ask = shown<NewAlertsDialog>()!!
        // The dialog's message is read through its decor view.
        assertEquals("是否要解绑小红？", text(ask.window!!.decorView, R.id.new_alerts_tv_message))
        ask.findViewById<View>(R.id.new_alerts_btn_yes).performClick()
        waitFor("unbound") { rv.adapter!!.itemCount == 0 }
        // Unbinding keeps the child on the server with an empty bleDress, and the server then
        // reports the MAC as unbound.
        assertEquals("", post("glassesList", "token" to token)["data"].asJsonArray.single().asJsonObject["bleDress"].asString)
        assertFalse(post("judgeGlassesHasBind", "token" to token, "bleDress" to FakeUnits.TD_MAC)["hasBind"].asBoolean)
    }

    @Test
    fun aUnitBoundAlreadyStopsWithItsMessage() {
        val token = login()
        bluetoothOn()
        boundDevice(token, FakeUnits.TD_MAC, 1, "小红")
        val childId = post("bindStudent", "token" to token, "province" to "北京市", "city" to "北京市", "school" to "实验小学",
            "grade" to "一年级", "sex" to 0, "glassesName" to "小明")["studentId"].asString
        // The TD unit is already bound to the first child, and the bind is tried for a second
        // child.
        val connect = start(DeviceTDConnectActivity::class.java, Bundle().apply { putString("student_id", childId) })
        search(connect, R.id.device_td_connect_btn_next, R.id.device_td_connect_btn_search)
        val list = shown<BleDeviceListDialog>()!!
        val units = rows(list.findViewById(R.id.ble_device_list_rv_device))
        assertEquals(listOf(FakeUnits.TD_NAME), units.map { text(it, R.id.item_ble_device_tv_name) })
        units[0].performClick()
        // The list dialog's title turns into the refusal message; two more seconds check that it
        // stays, that the connect screen stays open and that the server keeps the first binding.
        waitFor("judged") { list.titleTxt == "该设备已被绑定，请重新选择" }
        idle(2000)
        assertEquals("该设备已被绑定，请重新选择", list.titleTxt)
        assertFalse(connect.isFinishing)
        val kids = post("glassesList", "token" to token)["data"].asJsonArray.map { it.asJsonObject }
        assertEquals(FakeUnits.TD_MAC, kids.single { it["glassName"].asString == "小红" }["bleDress"].asString)
    }

    @Test
    fun bluetoothAndLocationOffAskToTurnThemOnAndNoUnitFoundOffersToSearchAgain() {
        login()
        bluetoothOn()
        // bluetoothOn grants the permissions; then Bluetooth and GPS are switched off so both
        // prompts appear.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        val location = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        val connect = start(DeviceEVConnectActivity::class.java, Bundle().apply { putString("student_id", "1") })
        search(connect, R.id.device_ev_connect_btn_next, R.id.device_ev_connect_btn_search)
        // With Bluetooth off, the search asks for it through startActivityForResult; the test
        // turns the adapter on before returning RESULT_OK.
        val ask = shadowOf(connect).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.action)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(connect).receiveResult(ask.intent, Activity.RESULT_OK, null)
        val locate = shown<NewAlertsDialog>()!!
        assertEquals("需要开启定位服务", text(locate.window!!.decorView, R.id.new_alerts_tv_message))
        locate.findViewById<View>(R.id.new_alerts_btn_yes).performClick()
        val settings = shadowOf(connect).nextStartedActivityForResult
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.action)
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        FakeUnits.setInRange(false)
        // Even a cancelled result from the location settings lets the scan go on, because GPS is
        // on by then; with no unit in range, the scan ends with the search-again dialog.
        shadowOf(connect).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        idle(12500)
        val again = shown<NewAlertsDialog>()!!
        assertEquals("未搜索到设备，是否再次搜索？", text(again.window!!.decorView, R.id.new_alerts_tv_message))
        FakeUnits.setInRange(true)
        // Yes scans again with the unit back in range, and one unit is listed.
        again.findViewById<View>(R.id.new_alerts_btn_yes).performClick()
        idle(12500)
        val list = shown<BleDeviceListDialog>()!!
        assertEquals(1, list.findViewById<RecyclerView>(R.id.ble_device_list_rv_device).adapter!!.itemCount)
    }

    @Test
    fun aFailedConnectOrWriteShowsTheBindFailure() {
        login()
        bluetoothOn()
        val connect = start(DeviceTDConnectActivity::class.java, Bundle().apply { putString("student_id", "1") })
        search(connect, R.id.device_td_connect_btn_next, R.id.device_td_connect_btn_search)
        val list = shown<BleDeviceListDialog>()!!
        FakeUnits.failNextConnect()
        rows(list.findViewById(R.id.ble_device_list_rv_device))[0].performClick()
        // failNextConnect makes the first connect fail; 61 seconds of looper time pass before the
        // failure title is read.
        idle(61000)
        assertEquals("设备绑定失败，请重新绑定", list.titleTxt)
        // failNextWrite makes the second try fail at the write; the title shows the failure again,
        // the screen stays open, and the TD unit's time still starts with "2000".
        FakeUnits.failNextWrite()
        rows(list.findViewById(R.id.ble_device_list_rv_device))[0].performClick()
        idle(1000)
        assertEquals("设备绑定失败，请重新绑定", list.titleTxt)
        assertFalse(connect.isFinishing)
        assertTrue(FakeUnits.td().deviceTime().startsWith("2000"))
    }
}
