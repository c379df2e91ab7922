/*
 * Checks the EV data tabs, the EV near, tilt, walk and sleep histories and the TD history against
 * records put on the scripted server, or synced from a fake unit. Records are uploaded through
 * upData0203 as frames, with alarm records built by alarm(). period() checks a period radio and
 * waits until every chart's option has changed. drawn() returns the x-axis labels followed by each
 * series, all as strings, read the way the chart page receives them. expected() builds the same
 * lists from alarm times for day, week, month and year, and the screens' totals and scores are
 * compared with the uploaded records.
 */
package com.ralnenex.app

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.clj.fastble.FakeUnits
import com.google.gson.JsonParser
import com.ralnenex.app.activity.ev.DeviceEVDataActivity
import com.ralnenex.app.activity.ev.DeviceEVDetailActivity
import com.ralnenex.app.activity.ev.HistoryEVNearActivity
import com.ralnenex.app.activity.ev.HistoryEVSleepActivity
import com.ralnenex.app.activity.td.DeviceTDDetailActivity
import com.ralnenex.app.model.Device
import com.ralnenex.app.view.EChartView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Clock
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime

/** Jobs 19 and 20: the EV data tabs, the EV history screens and the TD history, with the charts their pages draw. */
class HistoryTest : AppTest() {
    /**
     * Taken once per test instance; all day labels and per-day counts are built against it.
     */
    private val today = LocalDate.now()
    /** Where a desktop debug export of each chart would land. */
    private val export = File(System.getProperty("java.io.tmpdir"), "line.html")
    /**
     * Four near alarms today, all in hour 0, and one three days ago: the day chart gets 4 in its
     * first hour, and the week and month charts get 4 today and 1 three days back.
     */
    private val nearAt = listOf(today.atTime(0, 10), today.atTime(0, 40), today.atTime(0, 41), today.atTime(0, 42),
        today.minusDays(3).atTime(9, 0))

    /** An alarm record as the unit reports it: type, year-2000, month, day, hour, minute, seconds (2 bytes). */
    private fun alarm(type: Int, at: LocalDateTime, seconds: Int) = "%02X%02X%02X%02X%02X%02X%04X".format(
        type, at.year - 2000, at.monthValue, at.dayOfMonth, at.hour, at.minute, seconds)

    /**
     * The frames go out as one comma-separated contexts field, and the server must answer code 0.
     */
    private fun upload(token: String, mac: String, vararg frames: String) = assertEquals(0,
        post("upData0203", "token" to token, "glassBleDress" to mac, "contexts" to frames.joinToString(","))["code"].asInt)

    /** A day ago, the day before's wake 07:26 and bed 22:30; then today's records: near alarms at [nearAt] lasting 30, 12,
     *  5, 5 and 8 s, a 5 s tilt alarm, 3000 steps, 100 worn minutes, yesterday's wake 06:45 and bed 21:15. */
    private fun uploadEvRecords(token: String, mac: String) {
        // Shifts the server's clock one day back so the first upload is stored as a day old;
        // setClock(null) then restores the real clock.
        server.setClock(Clock.offset(Clock.systemDefaultZone(), Duration.ofDays(-1)))
        upload(token, mac, "010D02071A", "010E02161E")
        server.setClock(null)
        // Seconds take four hex digits, so alarm(1, nearAt[0], 30) ends in 001E. Only the first
        // four records here fall today; the fifth is nearAt[4], three days ago.
        upload(token, mac, "01090301" + alarm(1, nearAt[0], 30) + alarm(1, nearAt[1], 12),
            "01090302" + alarm(1, nearAt[2], 5) + alarm(1, nearAt[3], 5),
            "01090303" + alarm(1, nearAt[4], 8) + alarm(2, today.atTime(0, 20), 5),
            "010C0400000BB8", "010D02062D", "010E02150F", "0121020064")
    }

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * The resource id the drawable was created from, so icons can be compared with R.mipmap ids.
     */
    private fun Activity.image(id: Int) = shadowOf(findViewById<ImageView>(id).drawable).createdFromResId
    private fun extras(device: Device) = Bundle().apply { putParcelable("device", device) }

    /**
     * Reads the option string through the JavaScript interface the view registers as Android, the
     * same call the page makes when it loads. It can be null, which period() treats as not drawn
     * yet.
     */
    private fun options(chart: EChartView) =
        (shadowOf(chart).getJavascriptInterface("Android") as EChartView.EChartInterface).getChartOptions()

    /** Labels, then each series, of the option the page draws, read as the page gets it: after a (re)load of the page
     *  from getChartOptions(); after a refresh, as the JavaScript string literal handed to refreshEcharts. */
    private fun drawn(chart: EChartView): List<List<String>> {
        val url = shadowOf(chart).lastLoadedUrl
        // Any URL other than a refresh must be the page itself, whose option comes from
        // getChartOptions().
        val json = if (!url.startsWith(REFRESH)) options(chart)!!.also { assertEquals(PAGE, url) }
        else Regex("""\\(.)""").replace(url.substring(REFRESH.length, url.length - 2)) {
            when (val c = it.groupValues[1]) { "n" -> "\n"; else -> c }
        }
        // A label's newline must reach JSON.parse as backslash-n. In the literal that is a doubled
        // backslash before n, which the unescape above turns into backslash-n; a single backslash
        // would become a raw newline and fail here.
        assertFalse("JSON.parse takes no raw control character: $json", json.any { it < ' ' })
        val o = JsonParser.parseString(json).asJsonObject
        // The data of the first x axis comes first, then the data of each series, every entry
        // turned into a string.
        return (listOf(o["xAxis"].asJsonArray[0].asJsonObject["data"]) + o["series"].asJsonArray.map { it.asJsonObject["data"] })
            .map { a -> a.asJsonArray.map { it.asString } }
    }

    /** Checks the period [radio] (or, for null, the one the screen opens on) and gives each chart's drawing once new. */
    private fun period(a: Activity, radio: Int?, vararg charts: Int): List<List<List<String>>> {
        val views = charts.map { a.findViewById<EChartView>(it) }
        // Options before the click. With no radio, the wait below ends once every option is
        // non-null.
        val before = views.map { options(it) }
        if (radio != null) a.click(radio)
        // A period whose option equals the previous one would never end this wait.
        waitFor("charts") { views.indices.all { options(views[it]) != (if (radio == null) null else before[it]) } }
        return views.map { drawn(it) }
    }

    /**
     * n labels ending today, oldest first, each month-day, a newline, then the year: dayLabels(2)
     * gives yesterday, then today.
     */
    private fun dayLabels(n: Int) = (n - 1 downTo 0).map { today.minusDays(it.toLong()).run { "%02d-%02d\n%d".format(monthValue, dayOfMonth, year) } }
    /**
     * One label per month from January through the current month.
     */
    private fun monthLabels() = (1..today.monthValue).map { "%02d\n%d".format(it, today.year) }

    /** Day, week, month and year series of alarms at [at]: the hours of today up to now, the days ending today, the months
     *  of this year. */
    private fun expected(at: List<LocalDateTime>, hours: Int) = listOf(
        listOf((0 until hours).map { "%02d\n%02d".format(it, it + 1) }, (0 until hours).map { h -> at.count { it.toLocalDate() == today && it.hour == h }.toString() }),
        listOf(dayLabels(7), (6 downTo 0).map { d -> at.count { it.toLocalDate() == today.minusDays(d.toLong()) }.toString() }),
        listOf(dayLabels(30), (29 downTo 0).map { d -> at.count { it.toLocalDate() == today.minusDays(d.toLong()) }.toString() }),
        listOf(monthLabels(), (1..today.monthValue).map { m -> at.count { it.year == today.year && it.monthValue == m }.toString() }))

    @Test
    fun evDataTabsShowTodaysFiguresOfASyncedUnit() {
        val token = login()
        val ev = boundDevice(token)
        bluetoothOn()
        // The unit's clock starts at 0 and is moved a full day before the Detail screen opens.
        var now = 0L
        FakeUnits.setClock { now }
        now += 24 * 3600_000L  // a day on the unit's own clock: 840 worn minutes, 6720 steps
        val detail = start(DeviceEVDetailActivity::class.java, extras(ev))
        detail.click(R.id.device_ev_detail_btn_sync_data)
        // Polls the latest dialog's hint title until it shows the sync success text.
        waitFor("sync") { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.new_hint_tv_title)?.text.toString() == "数据同步成功" }
        detail.click(R.id.device_ev_detail_ll_eye)
        val data = open(started(detail)!!)
        // 840 worn minutes are shown as 840 / 60 = 14.0 hours.
        waitFor("near tab") { data.text(R.id.data_ev_near_tv_today_wear) == "14.0" && data.text(R.id.data_ev_near_tv_today_score) == "100" }
        assertEquals("72%", data.text(R.id.device_ev_data_tv_battery))
        data.click(R.id.device_ev_data_rb_bias)
        waitFor("tilt tab") { data.text(R.id.data_ev_bias_tv_today_wear) == "14.0" }
        data.click(R.id.device_ev_data_rb_sleep)
        waitFor("sleep tab") { data.text(R.id.data_ev_sleep_tv_wake_time) == "无记录" }
        data.click(R.id.device_ev_data_rb_walk)
        waitFor("walk tab") { data.text(R.id.data_ev_walk_tv_step_cnt) == "6720" && data.text(R.id.data_ev_walk_tv_today_score) == "100" }
        data.click(R.id.data_ev_walk_btn_history_data)
        val walk = open(started(data)!!)
        // Six empty days, then today's 6720 synced steps.
        assertEquals(listOf(dayLabels(7), List(6) { "0" } + "6720"), period(walk, null, R.id.history_ev_walk_echart)[0])
        waitFor("walk totals") { walk.text(R.id.history_ev_walk_tv_average_score) == "100" }
        assertEquals("1", walk.text(R.id.history_ev_walk_tv_reach_standard_day))
    }

    @Test
    fun evHistoriesShowTotalsAndEachPeriodFromUploads() {
        val token = login()
        val ev = boundDevice(token)
        uploadEvRecords(token, ev.bleDress!!)
        export.delete()
        // The chart page loads the library by a relative path, and opening the library asset
        // throws if it is absent; both are checked before any chart draws.
        assertTrue(app.assets.open("echart/biz/echart.html").reader().readText().contains("src=\"../lib/echarts.min.js\""))
        app.assets.open("echart/lib/echarts.min.js").close()
        val data = start(DeviceEVDataActivity::class.java, extras(ev))

        data.click(R.id.data_ev_near_btn_history_data)
        // Read before the screen opens, so the label count still checks out if the hour turns
        // during the test.
        val hour = LocalTime.now().hour
        val near = open(started(data)!!)
        val day = period(near, null, R.id.history_ev_near_echart)[0]
        // Day labels run from hour 0 through the present hour, so their count minus one is the
        // hour.
        assertTrue(day[0].size - 1 in hour..LocalTime.now().hour)  // today's hours up to the present one
        val drawn = listOf(day) + listOf(R.id.history_ev_near_rb_chart_week, R.id.history_ev_near_rb_chart_month,
            R.id.history_ev_near_rb_chart_year).map { period(near, it, R.id.history_ev_near_echart)[0] }
        // Week, month and year follow the day drawing, each taken after its radio is checked.
        assertEquals(expected(nearAt, day[0].size), drawn)
        waitFor("near totals") { near.text(R.id.history_ev_near_tv_average_score) == "75" }
        assertEquals(listOf("1", "99", "1", "39", "0", "2"), listOf(R.id.history_ev_near_tv_total_wear, R.id.history_ev_near_tv_correct,
            R.id.history_ev_near_tv_good_use_hour, R.id.history_ev_near_tv_good_use_minute, R.id.history_ev_near_tv_bad_use_hour,
            R.id.history_ev_near_tv_bad_use_minute).map { near.text(it) })

        data.click(R.id.data_ev_bias_btn_history_data)
        val bias = open(started(data)!!)
        // First series, first entry: the tilt alarm at 00:20 falls in hour 0.
        assertEquals("1", period(bias, null, R.id.history_ev_bias_echart)[0][1][0])
        // Only the year drawing is compared, built from that one tilt alarm.
        assertEquals(expected(listOf(today.atTime(0, 20)), 1)[3], period(bias, R.id.history_ev_bias_rb_chart_year, R.id.history_ev_bias_echart)[0])
        waitFor("tilt totals") { bias.text(R.id.history_ev_bias_tv_average_score) == "93" }
        assertEquals(listOf("1", "99", "0", "1"), listOf(R.id.history_ev_bias_tv_total_wear, R.id.history_ev_bias_tv_correct,
            R.id.history_ev_bias_tv_bad_use_hour, R.id.history_ev_bias_tv_bad_use_minute).map { bias.text(it) })

        data.click(R.id.data_ev_walk_btn_history_data)
        val walk = open(started(data)!!)
        // 3000 steps today and none on the six days before.
        assertEquals(listOf(dayLabels(7), List(6) { "0" } + "3000"), period(walk, null, R.id.history_ev_walk_echart)[0])
        assertEquals(listOf(dayLabels(30), List(29) { "0" } + "3000"), period(walk, R.id.history_ev_walk_rb_chart_month, R.id.history_ev_walk_echart)[0])
        assertEquals(listOf(monthLabels(), List(today.monthValue - 1) { "0" } + "3000"), period(walk, R.id.history_ev_walk_rb_chart_year, R.id.history_ev_walk_echart)[0])
        waitFor("walk totals") { walk.text(R.id.history_ev_walk_tv_average_score) == "50" }
        assertEquals("0", walk.text(R.id.history_ev_walk_tv_reach_standard_day))

        // Each night is drawn as its bed time on the evening before and its wake time on the morning it ends.
        data.click(R.id.data_ev_sleep_btn_history_data)
        val sleep = open(started(data)!!)
        val none = List(5) { "-" }
        // Times are drawn as hour, point, minutes read as a number, so 22:30 becomes 22.3 and
        // 07:26 becomes 7.26; days with no record show "-".
        assertEquals(listOf(dayLabels(8), none + listOf("7.26", "6.45", "-"), none + listOf("22.3", "21.15", "-")),
            period(sleep, null, R.id.history_ev_sleep_echart)[0])
        // The sleep month view has 31 labels, one more than the 30-day charts.
        assertEquals(listOf(dayLabels(31), List(28) { "-" } + listOf("7.26", "6.45", "-"), List(28) { "-" } + listOf("22.3", "21.15", "-")),
            period(sleep, R.id.history_ev_sleep_rb_chart_month, R.id.history_ev_sleep_echart)[0])
        waitFor("sleep totals") { sleep.text(R.id.history_ev_sleep_tv_average_score) == "82" }
        assertEquals("0", sleep.text(R.id.history_ev_sleep_tv_reach_standard_day))
        // Drawing every chart must not write the export file.
        assertFalse(export.exists())
    }

    @Test
    fun aSleepChartOfOneNightShowsItsBedAndWakeTimes() {
        val ev = boundDevice(login())
        // One night: the bed time falls on yesterday's label and the wake time on today's, with
        // "-" on the other day of each series.
        server.answerNext("getUpAndSleepTimeByDaysCount", """{"code":0,"msg":"","data":[{"dateStr":"$today","upTime":"$today 06:45","sleepTime":"${today.minusDays(1)} 21:15"}]}""")
        val sleep = start(HistoryEVSleepActivity::class.java, extras(ev))
        assertEquals(listOf(dayLabels(2), listOf("-", "6.45"), listOf("21.15", "-")), period(sleep, null, R.id.history_ev_sleep_echart)[0])
    }

    @Test
    fun evDataTabsScoreTodayAndLastNight() {
        val token = login()
        val ev = boundDevice(token)
        uploadEvRecords(token, ev.bleDress!!)
        val data = start(DeviceEVDataActivity::class.java, extras(ev))
        // 4 near alarms in 100 worn minutes, two of them 10 s or more: 100 - 6 per alarm per worn hour - 1 (bad minute)
        waitFor("near tab") { data.text(R.id.data_ev_near_tv_today_score) == "75" && data.text(R.id.data_ev_near_tv_average_score) == "75" }
        // 100 worn minutes are shown as 100 / 60 = 1.67 hours.
        assertEquals(listOf("1.67", "99", "4", "2", "1", "39", "0", "1"), listOf(R.id.data_ev_near_tv_today_wear, R.id.data_ev_near_tv_correct,
            R.id.data_ev_near_tv_too_near, R.id.data_ev_near_tv_not_correct, R.id.data_ev_near_tv_good_use_hour,
            R.id.data_ev_near_tv_good_use_minute, R.id.data_ev_near_tv_bad_use_hour, R.id.data_ev_near_tv_bad_use_minute).map { data.text(it) })
        assertEquals(listOf(R.mipmap.near_bad, R.mipmap.abnormal_data_bg),
            listOf(data.image(R.id.device_ev_data_img_near_hint), data.image(R.id.data_ev_near_img_too_near)))

        data.click(R.id.device_ev_data_rb_bias)
        waitFor("tilt tab") { data.text(R.id.data_ev_bias_tv_today_score) == "93" }
        // The tilt tab counts the single tilt alarm recorded today.
        assertEquals(listOf("1.67", "99", "1", "0"), listOf(R.id.data_ev_bias_tv_today_wear, R.id.data_ev_bias_tv_correct,
            R.id.data_ev_bias_tv_alarm, R.id.data_ev_bias_tv_not_correct).map { data.text(it) })
        assertEquals(listOf(R.mipmap.bias_good, R.mipmap.data_bg),
            listOf(data.image(R.id.device_ev_data_img_bias_hint), data.image(R.id.data_ev_bias_img_alarm)))

        data.click(R.id.device_ev_data_rb_walk)
        waitFor("walk tab") { data.text(R.id.data_ev_walk_tv_step_cnt) == "3000" && data.text(R.id.data_ev_walk_tv_today_score) == "50" }

        // Last night: bed 22:30 the day before yesterday, up 06:45 yesterday: 8 h 15 min of a 10 h standard, 82 %
        data.click(R.id.device_ev_data_rb_sleep)
        waitFor("sleep tab") { data.text(R.id.data_ev_sleep_tv_today_score) == "82" }
        // Bed at 22:30 and up at 06:45 gives 8 h 15 min.
        assertEquals(listOf("22:30", "06:45", "8", "15", "10小时"), listOf(R.id.data_ev_sleep_tv_sleep_time, R.id.data_ev_sleep_tv_wake_time,
            R.id.data_ev_sleep_tv_hour, R.id.data_ev_sleep_tv_minute, R.id.device_ev_data_tv_standard_sleep).map { data.text(it) })
        assertEquals(listOf(false, true, false), listOf(R.id.data_ev_sleep_tv_sleep_sufficient, R.id.data_ev_sleep_tv_sleep_insufficient,
            R.id.data_ev_sleep_tv_sleep_serious).map { data.findViewById<View>(it).isEnabled })
    }

    @Test
    fun tdHistoryShowsBowAndTiltTotalsAndBothChartsForEachPeriod() {
        val token = login()
        val td = boundDevice(token, FakeUnits.TD_MAC, 1)
        // Two bow alarms in hour 0 today; the first holds 65535 s, FFFF, the most one record's
        // seconds can take.
        val bow = listOf(today.atTime(0, 5), today.atTime(0, 6))
        // One tilt alarm yesterday and one 40 days back, which falls outside the week and 30-day
        // charts and counts only in the year chart when it lies in this year.
        val tilt = listOf(today.minusDays(1).atTime(10, 0), today.minusDays(40).atTime(8, 0))
        // 65535 + 24525 s of bowing today: 1501 minutes = 1 day 1 hour 1 minute
        upload(token, td.bleDress!!, "01090201" + alarm(1, bow[0], 65535) + alarm(1, bow[1], 24525),
            "01090202" + alarm(2, tilt[0], 59) + alarm(2, tilt[1], 30))
        export.delete()
        val detail = start(DeviceTDDetailActivity::class.java, extras(td))
        detail.click(R.id.device_td_detail_btn_history_data)
        val history = open(started(detail)!!)
        val charts = intArrayOf(R.id.history_td_echart_bow, R.id.history_td_echart_bias)
        // Both charts change on every radio, and period() waits for both of them.
        val day = period(history, null, *charts)
        val drawn = listOf(day) + listOf(R.id.history_td_rb_chart_week, R.id.history_td_rb_chart_month, R.id.history_td_rb_chart_year)
            .map { period(history, it, *charts) }
        // The hour count comes from the bow chart's day labels and is used for both charts.
        val hours = day[0][0].size
        assertEquals(expected(bow, hours), drawn.map { it[0] })
        assertEquals(expected(tilt, hours), drawn.map { it[1] })
        waitFor("totals") { history.text(R.id.history_td_tv_bow_day) == "1" }
        assertEquals(listOf("1", "1", "1", "0", "0", "2"), listOf(R.id.history_td_tv_bow_day, R.id.history_td_tv_bow_hour,
            R.id.history_td_tv_bow_minute, R.id.history_td_tv_bias_day, R.id.history_td_tv_bias_hour, R.id.history_td_tv_bias_minute)
            .map { history.text(it) })
        assertFalse(export.exists())
    }

    @Test
    fun aFailedChartRequestSaysSoAndKeepsTheChart() {
        val token = login()
        val ev = boundDevice(token)
        uploadEvRecords(token, ev.bleDress!!)
        val near = start(HistoryEVNearActivity::class.java, extras(ev))
        val day = period(near, null, R.id.history_ev_near_echart)
        // With the server stopped, the week request fails.
        server.stop()
        near.click(R.id.history_ev_near_rb_chart_week)
        waitFor("toast") { ShadowToast.getLatestToast() != null }
        // The toast uses a custom view whose tips_msg text carries the message.
        assertEquals(app.getString(R.string.request_error), ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.tips_msg).text.toString())
        // The chart still shows the day drawing taken before the failed request.
        assertEquals(day, listOf(drawn(near.findViewById(R.id.history_ev_near_echart))))
    }

    private companion object {
        /**
         * The chart page's asset URL, which drawn() expects as the last URL whenever no refresh
         * has run.
         */
        const val PAGE = "file:///android_asset/echart/biz/echart.html"
        /**
         * Prefix of the URL a refresh loads; drawn() strips it and the closing quote and
         * parenthesis to get the option literal.
         */
        const val REFRESH = "javascript:refreshEcharts('"
    }
}
