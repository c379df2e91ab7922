/*
 * Exercises the data sync, calibration and connection failures of the EV and TD Detail screens
 * against fake units and a scripted server. A test sets now before opening a Detail screen,
 * because the units' clock reads that field on each call. It then taps sync and polls through
 * synced() or syncFails() until the success hint or a toast appears. After that it checks the
 * Detail summary, what the unit has cleared, and which server errors end a sync; one test checks
 * the time frame HexUtil builds.
 */
package com.ralnenex.app

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.clj.fastble.BleManager
import com.clj.fastble.FakeUnits
import com.ralnenex.app.activity.ev.DeviceEVDetailActivity
import com.ralnenex.app.activity.td.DeviceTDDetailActivity
import com.ralnenex.app.dialog.CalibrationDialog
import com.ralnenex.app.dialog.LoadingDialog
import com.ralnenex.app.dialog.NewAlertsDialog
import com.ralnenex.app.dialog.NewHintDialog
import com.ralnenex.app.util.HexUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class DeviceSyncTest : AppTest() {
    /** The units' clock source: they start at 2000-01-01 00:00 and are worn from 07:00 as it moves on. */
    private var now = 0L

    @Before
    fun unitClock() = FakeUnits.setClock { now }

    /**
     * The last dialog of type T that is still showing, or null; the function is reified so the
     * type check can run against the erased dialog list.
     */
    private inline fun <reified T : Dialog> shown(): T? = ShadowDialog.getShownDialogs().lastOrNull { it is T && it.isShowing } as T?

    private fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun <T : Activity> detail(cls: Class<T>, mac: String, type: Int): T {
        // Logs in first, because binding needs the token.
        val device = boundDevice(login(), mac, type, "小明")
        bluetoothOn()
        return start(cls, Bundle().apply { putParcelable("device", device) })
    }

    /** Idles until the sync's hint shows, and returns the progress texts seen on the way. */
    private fun synced(): Set<String> {
        val seen = mutableSetOf<String>()
        waitFor("sync") {
            // Each poll records the current progress text, so a value such as 100% is caught only
            // if a poll lands while it is shown.
            shown<LoadingDialog>()?.let { seen += it.text(R.id.loading_tv_progress) }
            shown<NewHintDialog>()?.text(R.id.new_hint_tv_title) == "数据同步成功"
        }
        return seen
    }

    /** Taps [button] and waits for the sync to stop with the toast [says] and its dialog closed. */
    private fun syncFails(detail: Activity, button: Int, says: String) {
        // Cleared first, so a toast from an earlier attempt in the same test cannot end the wait.
        ShadowToast.reset()
        detail.findViewById<View>(button).performClick()
        waitFor("failure") { toast() != null }
        assertEquals(says, toast())
        // A failed sync must close its loading dialog as well as show the toast.
        assertNull(shown<LoadingDialog>())
    }

    @Test
    fun evSyncUploadsTheUnitsRecordsAndShowsTheNewSummary() {
        now = 10 * 3600_000L  // worn 07:00-10:00: 180 minutes, 1440 steps, 7 alarms (4 packets), battery 94 %
        val ev = detail(DeviceEVDetailActivity::class.java, FakeUnits.EV_MAC, 0)
        // The summary reads 0% before any sync, and waiting for it makes sure the first summary
        // request has been answered before the tap.
        waitFor("summary") { ev.text(R.id.device_ev_detail_tv_battery) == "0%" }
        assertEquals("Ver1.1.11", ev.text(R.id.device_ev_detail_tv_version))
        ev.findViewById<View>(R.id.device_ev_detail_btn_sync_data).performClick()
        assertTrue("100%" in synced())
        assertEquals("94%", ev.text(R.id.device_ev_detail_tv_battery))
        assertEquals("1440", ev.text(R.id.device_ev_detail_tv_step_cnt))
        // The version moves from Ver1.1.11 to Ver1.2.0 only through the sync.
        assertEquals("Ver1.2.0", ev.text(R.id.device_ev_detail_tv_version))
        assertTrue(ev.text(R.id.device_ev_detail_tv_last_update).isNotEmpty())
        // The upload is followed by clearing the unit; this waits until both its steps and its
        // alarms read empty.
        waitFor("cleared") { FakeUnits.ev().steps() == 0 && FakeUnits.ev().alarms().isEmpty() }
    }

    @Test
    fun tdSyncUploadsTheUnitsRecordsAndShowsTheNewSummary() {
        now = 10 * 3600_000L
        val td = detail(DeviceTDDetailActivity::class.java, FakeUnits.TD_MAC, 1)
        waitFor("summary") { td.text(R.id.device_td_detail_tv_battery) == "0%" }
        td.findViewById<View>(R.id.device_td_detail_btn_sync_data).performClick()
        assertTrue("100%" in synced())
        assertEquals("94%", td.text(R.id.device_td_detail_tv_battery))
        // 180 worn minutes are shown in hours: 180 / 60 = 3.0.
        assertEquals("3.0", td.text(R.id.device_td_detail_tv_today_wear))
        waitFor("cleared") { FakeUnits.td().wornMinutes() == 0 && FakeUnits.td().alarms().isEmpty() }
    }

    /** A failed server time, a body that is no JSON and a server that is gone each end the sync; a failed summary
     *  refresh after the upload still ends it as synced. */
    @Test
    fun evSyncEndsWhenARequestFails() {
        val ev = detail(DeviceEVDetailActivity::class.java, FakeUnits.EV_MAC, 0)
        waitFor("summary") { ev.text(R.id.device_ev_detail_tv_battery) == "0%" }
        // Scripted for the summary request after the upload. The sync still ends with the success
        // hint, and no loading dialog is left open.
        server.answerNext("getAlarmMainInfo", """{"code":1,"msg":"服务器忙"}""")
        ev.findViewById<View>(R.id.device_ev_detail_btn_sync_data).performClick()
        synced()
        assertNull(shown<LoadingDialog>())
        // Each later failure is scripted just before its own tap. An error code gives the server's
        // message as the toast, while a body that is not JSON and a stopped server both give
        // request_error.
        server.answerNext("getServerTime", """{"code":1,"msg":"服务器忙"}""")
        syncFails(ev, R.id.device_ev_detail_btn_sync_data, "服务器忙")
        server.answerNext("getServerTime", "<html>")
        syncFails(ev, R.id.device_ev_detail_btn_sync_data, app.getString(R.string.request_error))
        server.stop()
        syncFails(ev, R.id.device_ev_detail_btn_sync_data, app.getString(R.string.request_error))
    }

    @Test
    fun tdSyncEndsWhenServerTimeFails() {
        val td = detail(DeviceTDDetailActivity::class.java, FakeUnits.TD_MAC, 1)
        server.answerNext("getServerTime", """{"code":1,"msg":"服务器忙"}""")
        syncFails(td, R.id.device_td_detail_btn_sync_data, "服务器忙")
    }

    @Test
    fun aUnitFoundAfterTheDetailClosesIsNotConnected() {
        val device = boundDevice(login())
        bluetoothOn()
        val screen = Robolectric.buildActivity(DeviceEVDetailActivity::class.java,
            Intent(app, DeviceEVDetailActivity::class.java).putExtra("device", device)).setup()
        screen.get().findViewById<View>(R.id.device_ev_detail_btn_sync_data).performClick()
        // A short idle lets the tap start its scan before the screen is destroyed.
        idle(100)
        screen.pause().stop().destroy()
        // Gives the scan time to find the unit after the screen is gone; the unit must not be
        // connected then.
        idle(2000)
        assertFalse(BleManager.getInstance().isConnected(FakeUnits.EV_MAC))
    }

    @Test
    fun calibrationSucceedsWhileTheBeltIsWornAndFailsWhenNot() {
        // 10:00 on the unit's clock falls inside the worn period, so the first calibration
        // succeeds.
        now = 10 * 3600_000L
        val td = detail(DeviceTDDetailActivity::class.java, FakeUnits.TD_MAC, 1)
        td.findViewById<View>(R.id.device_td_detail_btn_calibration).performClick()
        val dialog = shown<CalibrationDialog>()!!
        dialog.findViewById<View>(R.id.calibration_btn_bow_confirm).performClick()
        waitFor("bow") { toast() != null }
        assertEquals("校准成功", toast())
        // Checks that the unit itself took the bow calibration, not only that the toast says so.
        assertTrue(FakeUnits.td().calibrated(0x25))
        now += 12 * 3600_000L  // 22:00: taken off
        ShadowToast.reset()
        dialog.findViewById<View>(R.id.calibration_btn_bias_confirm).performClick()
        waitFor("tilt") { toast() != null }
        assertEquals("校准失败", toast())
        // A failed calibration leaves the dialog open for another try.
        assertTrue(dialog.isShowing)
    }

    @Test
    fun aFailedConnectOffersToRetryAndAFailedWriteClosesTheDetail() {
        val td = detail(DeviceTDDetailActivity::class.java, FakeUnits.TD_MAC, 1)
        FakeUnits.failNextConnect()
        td.findViewById<View>(R.id.device_td_detail_btn_sync_data).performClick()
        // 61 s of idle for the failed connect to end in the retry alert.
        idle(61000)
        val retry = shown<NewAlertsDialog>()!!
        assertEquals("连接异常，是否重新连接？", retry.text(R.id.new_alerts_tv_message))
        // The retry connects, then the next write fails, which brings up the hint that closes the
        // Detail screen on confirm.
        FakeUnits.failNextWrite()
        retry.findViewById<View>(R.id.new_alerts_btn_yes).performClick()
        waitFor("write failure") { shown<NewHintDialog>() != null }
        val fail = shown<NewHintDialog>()!!
        assertEquals("哎呀，出现了点问题，请退出重试！", fail.text(R.id.new_hint_tv_title))
        fail.findViewById<View>(R.id.new_hint_btn_confirm).performClick()
        assertTrue(td.isFinishing)
    }

    @Test
    fun noUnitInRangeOffersToSearchAgain() {
        FakeUnits.setInRange(false)
        val ev = detail(DeviceEVDetailActivity::class.java, FakeUnits.EV_MAC, 0)
        ev.findViewById<View>(R.id.device_ev_detail_btn_sync_data).performClick()
        // 18.5 s of idle for the scan to end without finding the unit.
        idle(18500)
        assertEquals("未搜索到设备，是否再次搜索？", shown<NewAlertsDialog>()!!.text(R.id.new_alerts_tv_message))
    }

    @Test
    fun timeFrameCarriesYearMonthAndDayAsTheUnitReadsThem() {
        // A date with two-digit month and day gives a frame; the same date with one-digit month
        // and day gives null.
        assertEquals("020807E508050B3719", HexUtil.bytes2HexStringWithNoSpace(HexUtil.generateSystemTimeCmd("2021-09-06 11:55:25")))
        assertNull(HexUtil.generateSystemTimeCmd("2021-9-6 11:55:25"))
    }
}
