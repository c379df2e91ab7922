/*
 * Tests the not-disturb screen of a device's configuration against two holders: the server,
 * reached through post, and the unit, read through FakeUnits. quiet() adds periods on the server
 * and opens the list. Rows follow the server's order, and each switch shows whether the unit's
 * five four-byte slots hold that period. Switching, adding and editing through fill and confirm,
 * and deleting each open a loading dialog, so settle waits for all dialogs to close before
 * anything is asserted. Results are checked in three forms: the rows shown, the server's list from
 * server(), and the unit's slots from slots().
 */
package com.ralnenex.app

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.clj.fastble.FakeUnits
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Quiet (not-disturb) periods: the server's list with the unit's switches, switching, adding, editing, deleting. */
@Config(qualifiers = "h800dp") // all five rows on screen
class NotDisturbTest : DeviceScreenTest() {

    /** Until the screen's loading dialogs have closed (each action opens one at once). */
    private fun settle() { idle(100); waitFor("screen idle") { ShadowDialog.getShownDialogs().none { it.isShowing } } }

    /**
     * The h800dp qualifier keeps all five rows laid out. On a shorter screen the !! would fail for
     * a row out of view.
     */
    private fun Activity.rows(): List<View> {
        val rv = findViewById<RecyclerView>(R.id.not_disturb_rv_config)
        return (0 until rv.adapter!!.itemCount).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    /**
     * Period, name and switch are joined with spaces, as in "12:00~13:30 午休 false". The screen
     * separates times with "~", while server() and slots() use "-".
     */
    private fun Activity.shown() = rows().map {
        it.findViewById<TextView>(R.id.item_not_disturb_tv_period).text.toString() + " " +
            it.findViewById<TextView>(R.id.item_not_disturb_tv_name).text + " " + it.findViewById<Switch>(R.id.item_not_disturb_sw_on_off).isChecked
    }

    /** On the period screen: the name typed into its dialog (if given), the times picked ("HH:mm"), save. */
    private fun fill(op: Activity, name: String?, start: String, end: String) {
        // A null name skips the name dialog: an edit keeps the period's name, and an add leaves it
        // empty.
        if (name != null) {
            op.findViewById<View>(R.id.not_disturb_op_rl_name).performClick()
            val dialog = ShadowDialog.getLatestDialog()
            dialog.findViewById<EditText>(R.id.not_disturb_name_et_name).setText(name)
            dialog.findViewById<View>(R.id.not_disturb_name_btn_confirm).performClick()
        }
        val ids = listOf(R.id.not_disturb_op_pv_start_hour, R.id.not_disturb_op_pv_start_minute, R.id.not_disturb_op_pv_end_hour, R.id.not_disturb_op_pv_end_minute)
        // The four labels pair with the four pickers in order. For "22:15" and "23:15" that is
        // start hour 22, start minute 15, end hour 23, end minute 15.
        ids.zip(start.split(":") + end.split(":")).forEach { (id, label) -> pick(op.findViewById(id), label) }
        op.findViewById<View>(R.id.not_disturb_op_ll_save).performClick()
    }

    /** A period ("name HH:mm-HH:mm") added on the server, as another phone would. */
    private fun period(spec: String) = spec.split(" ", "-").let { (name, start, end) ->
        post("setStaticTime", "token" to token, "bleAddress" to device.bleDress!!, "name" to name, "start" to start, "end" to end, "type" to 0)
    }

    /** [periods] ("name HH:mm-HH:mm") on the server; Detail → more → not disturb: the config screen showing them, once the
     *  unit has been read. */
    private fun quiet(vararg periods: String): Activity {
        val detail = detail()
        periods.forEach { period(it) }
        val config = openConfig(detail)
        config.findViewById<View>(R.id.device_config_ll_not_disturb).performClick()
        // settle waits until the server's list and the unit's slots have been read.
        settle()
        return config
    }

    private fun Activity.tap(row: Int, id: Int) {
        rows()[row].findViewById<View>(id).performClick()
        // Only a switch tap opens a loading dialog. A tap on the info area opens the period screen
        // instead.
        if (id == R.id.item_not_disturb_sw_on_off) settle()
    }

    /** The hint that ends a save on the period screen, confirmed; then the periods are read and written again. */
    private fun confirm(hint: String) {
        // The safe calls allow for no dialog or a different dialog being latest while the save is
        // still running.
        waitFor(hint) { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.new_hint_tv_title)?.text == hint }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.new_hint_btn_confirm).performClick()
        settle()
    }

    /** The unit's five slots as "HH:mm-HH:mm", empty ones as "-". */
    private fun slots() = FakeUnits.ev().slots().toList().chunked(4).map { (a, b, c, d) ->
        if (a + b + c + d == 0) "-" else "%02d:%02d-%02d:%02d".format(a, b, c, d) }

    /**
     * Each period is rebuilt as "name start-end", the same form quiet() and period() take, so
     * results compare directly with those specs.
     */
    private fun server() = post("getStaticTimeByBleAddress", "bleAddress" to device.bleDress!!)["list"].asJsonArray
        .map { it.asJsonObject.run { get("name").asString + " " + get("start").asString + "-" + get("end").asString } }

    @Test
    fun periodsShowWhetherTheUnitHoldsThemAndASwitchRewritesTheSlots() {
        val config = quiet("午休 12:00-13:30", "晚上 21:00-22:00")
        assertEquals(listOf("12:00~13:30 午休 false", "21:00~22:00 晚上 false"), config.shown())
        // The period switched on lands in the second of the five slots, the one matching its row.
        config.tap(1, R.id.item_not_disturb_sw_on_off)
        assertEquals("设置成功", toast())
        assertEquals(listOf("-", "21:00-22:00", "-", "-", "-"), slots())
        // Back to the settings and in again: the list is read anew from the server (one period more) and from the unit.
        config.onBackPressed()
        // A third period is added on the server while the screen is closed; the switch read back
        // for row 1 is true.
        period("早读 07:00-07:30")
        idle(100)
        config.findViewById<View>(R.id.device_config_ll_not_disturb).performClick()
        settle()
        assertEquals(listOf("12:00~13:30 午休 false", "21:00~22:00 晚上 true", "07:00~07:30 早读 false"), config.shown())
        // Switching row 1 off clears its slot, leaving all five empty.
        config.tap(1, R.id.item_not_disturb_sw_on_off)
        assertEquals(listOf("-", "-", "-", "-", "-"), slots())
        assertEquals(listOf(false, false, false), config.rows().map { it.findViewById<Switch>(R.id.item_not_disturb_sw_on_off).isChecked })
    }

    @Test
    fun anAddedPeriodIsHeldByServerAndUnitSwitchedOnAndAFifthEndsAdding() {
        val config = quiet("早读 07:00-07:30", "午休 12:00-13:30", "放学 16:00-17:00", "晚上 21:00-22:00")
        config.tap(1, R.id.item_not_disturb_sw_on_off)
        config.findViewById<View>(R.id.not_disturb_rl_add_config).performClick()
        // The period screen opened by the add row is filled with a name and 22:15-23:15, then
        // saved.
        fill(open(started(config)!!), "睡前", "22:15", "23:15")
        confirm("添加成功")
        assertEquals("睡前 22:15-23:15", server().last())
        // The new period is switched on; the others keep what the unit held.
        assertEquals(listOf("-", "12:00-13:30", "-", "-", "22:15-23:15"), slots())
        // The new period takes the fifth slot, matching its row, and is switched on.
        assertEquals(listOf(false, true, false, false, true), config.rows().map { it.findViewById<Switch>(R.id.item_not_disturb_sw_on_off).isChecked })
        // With five periods, one for each slot, the add row is hidden.
        assertEquals(View.GONE, config.findViewById<View>(R.id.not_disturb_rl_add_config).visibility)
    }

    @Test
    fun editedAndDeletedPeriodsAreFollowedByServerAndUnit() {
        val config = quiet("早读 07:00-07:30", "午休 12:00-13:30")
        config.tap(0, R.id.item_not_disturb_sw_on_off)
        config.tap(1, R.id.item_not_disturb_ll_info)
        // Row 1's period is edited, keeping its name; only its times change.
        fill(open(started(config)!!), null, "12:30", "14:00")
        confirm("编辑成功")
        assertEquals(listOf("早读 07:00-07:30", "午休 12:30-14:00"), server())
        // The edited period is now held in its row's slot next to row 0's.
        assertEquals(listOf("07:00-07:30", "12:30-14:00", "-", "-", "-"), slots())

        config.tap(0, R.id.item_not_disturb_ll_info)
        open(started(config)!!).findViewById<View>(R.id.not_disturb_op_ll_delete).performClick()
        val ask = ShadowDialog.getLatestDialog()
        assertEquals("删除免打扰设置？", ask.findViewById<TextView>(R.id.new_alerts_tv_message).text)
        ask.findViewById<View>(R.id.new_alerts_btn_yes).performClick()
        confirm("删除成功")
        assertEquals(listOf("午休 12:30-14:00"), server())
        // After the delete, the remaining period moves to the first slot, matching its new row 0,
        // and stays on.
        assertEquals(listOf("12:30-14:00", "-", "-", "-", "-"), slots())
        assertEquals(listOf("12:30~14:00 午休 true"), config.shown())
    }

    @Test
    fun aNamelessReversedOrOverlappingPeriodIsRefusedButAnEditMayOverlapItsOldSelf() {
        val config = quiet("午休 12:00-13:30", "放学 16:00-17:00")
        config.findViewById<View>(R.id.not_disturb_rl_add_config).performClick()
        val add = open(started(config)!!)
        fill(add, null, "08:00", "09:00")
        assertEquals("请输入名称", toast())
        fill(add, "补课", "14:00", "13:00")
        assertEquals("开始时间应早于结束时间", toast())
        // Each range clashes with 12:00-13:30 or with both periods. 13:30-14:00 and 11:00-12:00
        // only touch an end, so shared end points count as overlap; 11:00-17:30 covers both
        // periods.
        for ((start, end) in listOf("13:30" to "14:00", "11:00" to "12:00", "12:30" to "13:00", "11:00" to "17:30")) {
            ShadowToast.reset()
            fill(add, null, start, end)
            // The "$start-$end" message names the range that failed.
            assertEquals("$start-$end", "选择的时间段与已设置的有重复", toast())
        }
        // None of the refused periods reached the server.
        assertEquals(2, server().size)
        config.tap(0, R.id.item_not_disturb_ll_info)
        // 11:30-13:30 overlaps the period's own old 12:00-13:30 and is still accepted, so the
        // period being edited is left out of the overlap check.
        fill(open(started(config)!!), null, "11:30", "13:30")
        confirm("编辑成功")
        assertEquals(listOf("午休 11:30-13:30", "放学 16:00-17:00"), server())
    }
}
