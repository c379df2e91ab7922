/*
 * Drives the device settings screens of the EV and TD units end to end under Robolectric, with
 * fake Bluetooth units from FakeUnits. DeviceScreenTest logs in, binds a unit and opens its Detail
 * screen. It then presses the more button and builds the config screen from the Intent that press
 * started, keeping its controller so back() can finish that screen's lifecycle. Each test waits
 * for the config read to end, then checks what the screen shows or changes settings by clicks and
 * key presses. It then checks the values the fake unit holds and what a second opening of the
 * config screen reads back.
 */
package com.ralnenex.app

import android.app.Activity
import android.content.ContextWrapper
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import com.clj.fastble.FakeUnits
import com.ralnenex.app.activity.ev.DeviceEVDetailActivity
import com.ralnenex.app.activity.td.DeviceTDConfigActivity
import com.ralnenex.app.activity.td.DeviceTDDetailActivity
import com.ralnenex.app.fragment.td.DeviceTDConfigFragment
import com.ralnenex.app.model.Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** A bound unit's Detail screen and, from it, its config screen, as the user opens them (shared by the quiet-period tests). */
abstract class DeviceScreenTest : AppTest() {
    /**
     * Set by detail(); both fields are lateinit, so reading one before detail() has run throws.
     */
    lateinit var token: String
    lateinit var device: Device
    /**
     * Controllers of the config screens opened by openConfig, keyed by their activity, so back()
     * can pause, stop and destroy the one it closes.
     */
    private val screens = mutableMapOf<Activity, ActivityController<Activity>>()

    /** Logged in, Bluetooth on, a unit bound on the server: its Detail screen. */
    fun detail(ev: Boolean = true): Activity {
        token = login()
        bluetoothOn()
        // The EV unit is bound with type 0 and the TD unit with type 1; the same flag picks the
        // Detail activity started below.
        device = boundDevice(token, if (ev) FakeUnits.EV_MAC else FakeUnits.TD_MAC, if (ev) 0 else 1)
        return start(if (ev) DeviceEVDetailActivity::class.java else DeviceTDDetailActivity::class.java,
            Bundle().apply { putParcelable("device", device) })
    }

    /** Detail → more: the config screen, once its read chain has ended ("读取配置" closed). */
    @Suppress("UNCHECKED_CAST")
    fun openConfig(detail: Activity): Activity {
        // Each Detail activity has its own more button, so the id is chosen from the activity's
        // class.
        detail.findViewById<View>(if (detail is DeviceEVDetailActivity) R.id.device_ev_detail_btn_more else R.id.device_td_detail_btn_more).performClick()
        val intent = started(detail)!!
        // The activity class is loaded by name from the started Intent's component, so the EV and
        // TD paths share one call; setup() takes the screen through create, start and resume.
        val controller = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
        val config = controller.get().also { screens[it] = controller }
        // The wait ends on a loading dialog of this config screen that carries the read text and
        // is no longer showing. Waiting only for it to appear would let the assertions run on the
        // values shown before the read.
        waitFor("config read") {
            ShadowDialog.getShownDialogs().any { (it.context as ContextWrapper).baseContext == config && !it.isShowing &&
                it.findViewById<TextView>(R.id.loading_tv_text)?.text == "读取配置" }
        }
        return config
    }

    /** Back from the config screen, which Android then destroys. */
    fun back(config: Activity) {
        // The screen must finish itself on back. The controller then runs the rest of the
        // lifecycle, and the !! throws if the screen was not opened through openConfig.
        config.onBackPressed()
        assertTrue(config.isFinishing)
        screens.remove(config)!!.pause().stop().destroy()
    }
}

/** Device settings (EV and TD): read from the unit through Detail → more → config screen, and changed on it. */
class DeviceConfigTest : DeviceScreenTest() {

    private fun Activity.bar(id: Int) = findViewById<SeekBar>(id)
    private val Activity.vibrate get() = findViewById<Switch>(R.id.device_config_sw_vibrate).isChecked
    private val Activity.mode get() = findViewById<RadioGroup>(R.id.device_config_rg_vibrate_mode).checkedRadioButtonId

    /** Slides [bar] by [steps] key presses of 5, by default slowly enough for each stop's write to be answered; with no
     *  [pause], all at once. */
    private fun slide(bar: SeekBar, steps: Int, pause: Long = 400) = repeat(Math.abs(steps)) {
        // The sign of steps picks the key and its size the number of presses: slide(bar, -10)
        // sends ten left presses.
        val key = if (steps > 0) KeyEvent.KEYCODE_DPAD_RIGHT else KeyEvent.KEYCODE_DPAD_LEFT
        bar.onKeyDown(key, KeyEvent(KeyEvent.ACTION_DOWN, key))
        // With a pause, each stop's write is sent and answered before the next press; with 0,
        // every press lands before any answer comes.
        if (pause > 0) idle(pause)
    }

    @Test
    fun evSettingsShowWhatTheUnitHolds() {
        val config = openConfig(detail(true))
        assertEquals("EV", config.findViewById<TextView>(R.id.device_config_tv_type).text)
        assertTrue(config.vibrate)
        assertEquals(R.id.device_config_rb_vibrate_mode_1, config.mode)
        assertEquals(R.id.device_config_rb_alert_distance_gear_2,
            config.findViewById<RadioGroup>(R.id.device_config_rg_alert_distance_gear).checkedRadioButtonId)
        // Both sensitivity bars open at 50, which the slide counts in the other tests start from.
        assertEquals(50, config.bar(R.id.device_config_isb_sensitivity_bow).progress)
        assertEquals(50, config.bar(R.id.device_config_isb_sensitivity_bias).progress)
    }

    @Test
    fun evSettingsChangedAreHeldByTheUnitAndReadAgain() {
        val detail = detail(true)
        val config = openConfig(detail)
        config.findViewById<View>(R.id.device_config_rb_vibrate_mode_3).performClick()
        idle(500)
        config.findViewById<View>(R.id.device_config_rb_alert_distance_gear_4).performClick()
        idle(500)
        // Five right presses of 5 take the bow bar from 50 to 75; ten left presses take the bias
        // bar from 50 to 0. These are the values read back below.
        slide(config.bar(R.id.device_config_isb_sensitivity_bow), 5)
        slide(config.bar(R.id.device_config_isb_sensitivity_bias), -10)
        config.findViewById<View>(R.id.device_config_sw_vibrate).performClick()
        idle(500)
        val unit = FakeUnits.ev()
        // Read straight from the fake unit, not from the screen, so a change that is shown but
        // never written fails here.
        assertEquals(listOf(2, 3, 4, 4, 1), listOf(0x05, 0x03, 0x02, 0x24, 0x23).map { unit.setting(it) })
        // With vibration switched off, the vibrate mode group is hidden.
        assertEquals(View.GONE, config.findViewById<View>(R.id.device_config_rg_vibrate_mode).visibility)

        back(config)
        // Reopening from the same Detail screen runs a fresh read chain, so these values come back
        // from the unit and not from the closed screen.
        val again = openConfig(detail)
        assertFalse(again.vibrate)
        assertEquals(R.id.device_config_rb_vibrate_mode_3, again.mode)
        assertEquals(R.id.device_config_rb_alert_distance_gear_4,
            again.findViewById<RadioGroup>(R.id.device_config_rg_alert_distance_gear).checkedRadioButtonId)
        assertEquals(75, again.bar(R.id.device_config_isb_sensitivity_bow).progress)
        assertEquals(0, again.bar(R.id.device_config_isb_sensitivity_bias).progress)
    }

    /** A stop passed while the previous one's write is unanswered is sent once that answer comes. */
    @Test
    fun evBarsSlidFastEndOnTheirLastStop() {
        val config = openConfig(detail(true))
        // Ten presses with no pause reach 100 while earlier writes are still unanswered; the 2 s
        // idle lets the queued last stop go out.
        slide(config.bar(R.id.device_config_isb_sensitivity_bow), 10, 0)
        idle(2000)
        slide(config.bar(R.id.device_config_isb_sensitivity_bias), -10, 0)
        idle(2000)
        // The unit must end on the values for the last stops, 100 and 0, and not on a stop passed
        // on the way.
        assertEquals(listOf(5, 1), listOf(0x24, 0x23).map { FakeUnits.ev().setting(it) })
    }

    @Test
    fun tdSettingsKeepOnePageWhenRecreated() {
        val detail = detail(false)
        detail.findViewById<View>(R.id.device_td_detail_btn_more).performClick()
        // recreate() destroys and rebuilds the activity. A second DeviceTDConfigFragment on the
        // rebuilt screen makes the count below 2 and fails the test.
        val config = Robolectric.buildActivity(DeviceTDConfigActivity::class.java, started(detail)).setup().recreate()
        idle(2000)
        assertEquals(1, config.get().supportFragmentManager.fragments.count { it is DeviceTDConfigFragment })
    }

    @Test
    fun tdSettingsReadChangedAndReadAgain() {
        val detail = detail(false)
        val config = openConfig(detail)
        assertEquals("TD", config.findViewById<TextView>(R.id.device_config_tv_type).text)
        assertTrue(config.vibrate)
        assertEquals(R.id.device_config_rb_vibrate_mode_1, config.mode)
        assertEquals(50, config.bar(R.id.device_config_isb_sensitivity_bow).progress)
        assertEquals(50, config.bar(R.id.device_config_isb_sensitivity_bias).progress)

        config.findViewById<View>(R.id.device_config_rb_vibrate_mode_2).performClick()
        idle(500)
        // From 50, ten right presses reach 100 and five left presses reach 25, the positions read
        // back after reopening.
        slide(config.bar(R.id.device_config_isb_sensitivity_bow), 10)
        slide(config.bar(R.id.device_config_isb_sensitivity_bias), -5)
        config.findViewById<View>(R.id.device_config_sw_vibrate).performClick()
        idle(500)
        val unit = FakeUnits.td()
        assertEquals(listOf(2, 2, 5, 2), listOf(0x05, 0x03, 0x26, 0x23).map { unit.setting(it) })

        back(config)
        val again = openConfig(detail)
        assertFalse(again.vibrate)
        assertEquals(R.id.device_config_rb_vibrate_mode_2, again.mode)
        assertEquals(100, again.bar(R.id.device_config_isb_sensitivity_bow).progress)
        assertEquals(25, again.bar(R.id.device_config_isb_sensitivity_bias).progress)
    }

    @Test
    fun aFailedWriteChangesNothingAndClosesSettingsAndDetail() {
        val detail = detail(true)
        val config = openConfig(detail)
        // Only the next write fails, so the write from the mode click below is the one refused.
        FakeUnits.failNextWrite()
        config.findViewById<View>(R.id.device_config_rb_vibrate_mode_2).performClick()
        idle(500)
        val hint = ShadowDialog.getLatestDialog()
        assertEquals("哎呀，出现了点问题，请退出重试！", hint.findViewById<TextView>(R.id.new_hint_tv_title).text)
        // The unit still holds the mode it held when the screen opened, which the first EV test
        // shows as mode 1.
        assertEquals(1, FakeUnits.ev().setting(0x03))
        hint.findViewById<View>(R.id.new_hint_btn_confirm).performClick()
        // Confirming the hint finishes both the config screen and the Detail screen under it.
        assertTrue(config.isFinishing && detail.isFinishing)
    }
}
