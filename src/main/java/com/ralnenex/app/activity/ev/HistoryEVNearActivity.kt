/*
 * Shows a device's history: summary counters plus a line chart of alarm counts for a chosen
 * period. `init` reads the device from the intent, binds views and listeners, then requests the
 * main info and the day chart data. `initParams` adds the shared and per-API request fields.
 * `disposeResult` parses each JSON reply and sends it to `setHistoryNearInfo` or `setEchartsData`.
 * Picking a period in the radio group requests that period's chart data again. `mIsFirstShow`
 * decides whether the chart is first loaded or refreshed, and which line-break form the axis
 * labels use.
 */
package com.ralnenex.app.activity.ev

import android.graphics.Typeface
import android.view.View
import android.widget.RadioGroup
import android.widget.TextView
import com.github.abel533.echarts.Grid
import com.github.abel533.echarts.axis.CategoryAxis
import com.github.abel533.echarts.axis.ValueAxis
import com.github.abel533.echarts.code.LineType
import com.github.abel533.echarts.code.Symbol
import com.github.abel533.echarts.code.Trigger
import com.github.abel533.echarts.json.GsonOption
import com.github.abel533.echarts.series.Line
import com.github.abel533.echarts.style.LineStyle
import com.github.abel533.echarts.style.TextStyle
import com.ralnenex.app.F
import com.ralnenex.app.R
import com.ralnenex.app.activity.DataLoadActivity
import com.ralnenex.app.constants.API
import com.ralnenex.app.model.AlarmData
import com.ralnenex.app.model.Device
import com.ralnenex.app.model.HistoryNear
import com.ralnenex.app.model.MParam
import com.ralnenex.app.result.ResultAlarmData
import com.ralnenex.app.result.ResultHistoryNear
import com.ralnenex.app.util.DateUtil
import com.ralnenex.app.util.NumAnim
import com.ralnenex.app.view.EChartView
import com.ralnenex.common.view.MyToast
import java.util.Date

class HistoryEVNearActivity: DataLoadActivity(), View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    /**
     * Stays null when the intent has no extras; request params then fall back to empty strings.
     */
    private var mDevice: Device? = null

    private lateinit var mFont: Typeface
    private lateinit var mTvNearAverageScore: TextView
    private lateinit var mTvNearTotalWear: TextView
    private lateinit var mTvNearCorrect: TextView
    private lateinit var mTvNearGoodUseHour: TextView
    private lateinit var mTvNearGoodUseMinute: TextView
    private lateinit var mTvNearBadUseHour: TextView
    private lateinit var mTvNearBadUseMinute: TextView
    private lateinit var mLlNearBadUse: View
    private lateinit var mRgChartStatistic: RadioGroup
    private lateinit var mChartView: EChartView
    /**
     * True until the first chart render; after that, charts go through the refresh path and labels
     * use the escaped "\\n".
     */
    private var mIsFirstShow = true
    /**
     * Axis labels and values are reused across renders and cleared at the start of each chart
     * build; values are kept as strings.
     */
    private val mXData = ArrayList<String>()
    private val mYData = ArrayList<String>()


    override fun getLayoutResID(): Int {
        return R.layout.activity_history_ev_near
    }

    override fun init() {
        loadExtraData()
        initView()
        setListener()

        // The chart starts on day data, the same request the day radio button sends.
        loadData(API.GET_HISTORY_NEAR_MAIN_INFO, false)
        loadData(API.GET_ALARM_DAY_DATA, true)
    }

    private fun loadExtraData() {
        intent.extras?.let {
            mDevice = it.getParcelable("device")
        }
    }


    private fun initView() {
        // Must run before any `setDigitalFont` call, because `mFont` is lateinit and reading it
        // earlier throws UninitializedPropertyAccessException.
        mFont = Typeface.createFromAsset(assets, "digital-7.ttf")

        mTvNearAverageScore = findViewById(R.id.history_ev_near_tv_average_score)
        setDigitalFont(mTvNearAverageScore)
        mTvNearTotalWear = findViewById(R.id.history_ev_near_tv_total_wear)
        setDigitalFont(mTvNearTotalWear)
        mTvNearCorrect = findViewById(R.id.history_ev_near_tv_correct)
        setDigitalFont(mTvNearCorrect)
        mTvNearGoodUseHour = findViewById(R.id.history_ev_near_tv_good_use_hour)
        setDigitalFont(mTvNearGoodUseHour)
        mTvNearGoodUseMinute = findViewById(R.id.history_ev_near_tv_good_use_minute)
        setDigitalFont(mTvNearGoodUseMinute)
        mLlNearBadUse = findViewById(R.id.history_ev_near_ll_use_bad_time)
        mTvNearBadUseHour = findViewById(R.id.history_ev_near_tv_bad_use_hour)
        setDigitalFont(mTvNearBadUseHour)
        mTvNearBadUseMinute = findViewById(R.id.history_ev_near_tv_bad_use_minute)
        setDigitalFont(mTvNearBadUseMinute)
        mRgChartStatistic = findViewById(R.id.history_ev_near_rg_chart_statistic)
        mChartView = findViewById(R.id.history_ev_near_echart)
    }

    private fun setDigitalFont(textView: TextView) {
        textView.typeface = mFont
    }

    private fun setListener() {
        val ids = intArrayOf(R.id.btn_back)
        for (index in ids.indices) {
            findViewById<View>(ids[index]).setOnClickListener(this)
        }
        // From here on, each change of the checked period button sends a new chart request;
        // re-checking the current button does not fire.
        mRgChartStatistic.setOnCheckedChangeListener(this)
    }

    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.btn_back -> {
                finish()
            }
        }
    }

    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        when(checkedId) {
            R.id.history_ev_near_rb_chart_day -> {
                loadData(API.GET_ALARM_DAY_DATA, true)
            }
            R.id.history_ev_near_rb_chart_week -> {
                loadData(API.GET_ALARM_WEEK_DATA, true)
            }
            R.id.history_ev_near_rb_chart_month -> {
                loadData(API.GET_ALARM_MONTH_DATA, true)
            }
            R.id.history_ev_near_rb_chart_year -> {
                loadData(API.GET_ALARM_YEAR_DATA, true)
            }
        }
    }

    override fun initParams(param: MParam) {
        param.addParam("token", F.mUser.token)
        // Every request carries the token, the device's bleDress and type 2; the when block below
        // adds one field per API.
        param.addParam("bleDress", mDevice?.bleDress ?: "")
        param.addParam("type", 2)
        when(param.api) {
            API.GET_HISTORY_NEAR_MAIN_INFO -> {
                param.addParam("glassesId", mDevice?.studentId?:"")
            }
            API.GET_ALARM_DAY_DATA -> {
                // Sends the current hour as two digits, so 14:30 sends "14".
                param.addParam("hours", DateUtil.dateToString(Date(), "HH"))
            }
            API.GET_ALARM_WEEK_DATA -> {
                // Week and month differ only in the day span sent: 7 or 30.
                param.addParam("days", 7)
            }
            API.GET_ALARM_MONTH_DATA -> {
                param.addParam("days", 30)
            }
            API.GET_ALARM_YEAR_DATA -> {
                // Sends the current month as two digits, so March sends "03".
                param.addParam("monthCount", DateUtil.dateToString(Date(), "MM"))
            }
            else -> {}
        }
    }

    override fun disposeResult(api: API, response: String?) {
        // A null response is treated as a failed request and shows the error toast. A reply that
        // parses but is not successful returns silently instead.
        if (response == null) {
            MyToast.showImgAndTextToast(this, R.mipmap.img_tip_error, R.string.request_error)
            return
        }
        when(api) {
            API.GET_HISTORY_NEAR_MAIN_INFO -> {
                val resultHistoryNear = fromJson(response, ResultHistoryNear::class.java)
                if (!resultHistoryNear.isSuccess) {
                    return
                }
                // A successful reply with null data leaves the counters unchanged.
                resultHistoryNear.data?.let {
                    setHistoryNearInfo(it)
                }
            }
            API.GET_ALARM_DAY_DATA,
            API.GET_ALARM_WEEK_DATA,
            API.GET_ALARM_MONTH_DATA,
            API.GET_ALARM_YEAR_DATA -> {
                val resultAlarmData = fromJson(response, ResultAlarmData::class.java)
                if (!resultAlarmData.isSuccess) {
                    return
                }
                setEchartsData(api, resultAlarmData.data)
            }
            else -> {}
        }
    }


    private fun setHistoryNearInfo(data: HistoryNear) {
        // The average score is animated by `NumAnim`, while the other counters are set at once.
        NumAnim.startAnim(mTvNearAverageScore, data.avgScore)
        mTvNearTotalWear.text = "${data.sumDays}"
        mTvNearCorrect.text = "${data.useEyes}"
        // Splits minutes into hours and remaining minutes; for integer minutes, 135 shows "2"
        // hours and "15" minutes.
        mTvNearGoodUseHour.text = "${data.rightMinutes / 60}"
        mTvNearGoodUseMinute.text = "${data.rightMinutes % 60}"
        mTvNearBadUseHour.text = "${data.nearMinutes / 60}"
        mTvNearBadUseMinute.text = "${data.nearMinutes % 60}"
    }


    /**
     * Builds a new option on each call, so nothing from a previous period's chart carries over
     * except the label form chosen by `mIsFirstShow`.
     */
    private fun setEchartsData(api: API, data: ArrayList<AlarmData>) {
        val option = GsonOption()
        // Chart margins: 30 left, 40 top, 20 right, 40 bottom.
        val grid = Grid().apply {
            x = 30
            y = 40
            x2 = 20
            y2 = 40
        }
        option.grid(grid)
        // The axis trigger shows the tooltip for the whole category column under the pointer.
        option.tooltip().trigger(Trigger.axis)
        option.legend().data().add("用眼过近")
        option.legend().textStyle().color("#fff").fontSize(12)
        option.calculable(true)

        val axis = CategoryAxis()
        // Without a boundary gap, the first and last points sit on the axis ends instead of
        // centred in a band.
        axis.boundaryGap(false)
        axis.axisTick().show(false)
        axis.axisLabel().rotate(0)
        axis.axisLine().lineStyle(LineStyle().color("#fff").width(1))
        axis.splitLine().lineStyle(LineStyle().color("#fff").width(0))
        axis.axisLabel().textStyle(TextStyle().fontSize(8).color("#fff"))

        val yaxis = ValueAxis()
        yaxis.apply {
            axisTick().show(false)
            axisLabel().rotate(0)
            axisLine().lineStyle(LineStyle().color("#fff").width(1))
            splitLine().lineStyle(LineStyle().type(LineType.dashed).color("#fff").width(1))
            axisLabel().textStyle(TextStyle().fontSize(12).color("#fff"))
            // Scaling lets the y axis start near the smallest count instead of always at zero.
            scale(true)
        }
        option.yAxis(yaxis)
        // Cleared here so that switching periods replaces the points instead of appending to them.
        mXData.clear()
        mYData.clear()
        when(api) {
            API.GET_ALARM_DAY_DATA -> {
                data.forEach {
                    // Line break in the label differs between the first render and later refreshes
                    mXData.add(it.hourStr.replace("-", if (mIsFirstShow) "\n" else "\\n"))
                    mYData.add(it.alarmCount.toString())
                }
            }
            API.GET_ALARM_WEEK_DATA,
            API.GET_ALARM_MONTH_DATA -> {
                data.forEach {
                    // Expects dateStr to be at least 10 characters in a "yyyy-MM-dd" layout. The
                    // label puts MM-dd above the year, and a shorter string throws
                    // StringIndexOutOfBoundsException. As for the day labels, only the first
                    // render gets a real line break.
                    mXData.add("${it.dateStr.substring(5, 10)}${if (mIsFirstShow) "\n" else "\\n"}${it.dateStr.substring(0, 4)}")
                    mYData.add(it.alarmCount.toString())
                }
            }
            API.GET_ALARM_YEAR_DATA -> {
                data.forEach {
                    // Year data reads `month` and `count` instead of `dateStr` and `alarmCount`.
                    // `month` must hold at least 7 characters laid out as "yyyy-MM", so the label
                    // puts MM above yyyy; a shorter string throws StringIndexOutOfBoundsException.
                    mXData.add("${it.month.substring(5, 7)}${if (mIsFirstShow) "\n" else "\\n"}${it.month.substring(0, 4)}")
                    mYData.add(it.count.toString())
                }
            }
            else -> {}
        }
        // Labels are added only after the when block, so an API with no matching branch yields an
        // empty axis.
        axis.data().addAll(mXData)
        option.xAxis(axis)

        // The series name matches the legend entry added above, which ties the legend item to this
        // line.
        val line = Line().smooth(true).name("用眼过近")
        line.itemStyle().normal().color("#fff").lineStyle().color("#fff")
        line.data().addAll(mYData)
        line.areaStyle().typeDefault().color("#fff")
        line.symbol(Symbol.circle).symbolSize(5)
        option.series(line)

        // The first render hands the option to `setDataSource`; later ones call
        // `refreshEchartsWithOption`. The flag flips only after the first render, so a data set
        // that arrives before then still takes the first path.
        if (mIsFirstShow) {
            mChartView.setDataSource(option)
            mIsFirstShow = false
        } else {
            mChartView.refreshEchartsWithOption(option)
        }

    }

}
