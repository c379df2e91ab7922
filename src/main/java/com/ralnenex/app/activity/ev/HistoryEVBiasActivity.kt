/*
 * Shows a device's head-tilt history: summary figures in digital-font text views and an ECharts
 * line chart of alarm counts for day, week, month or year. The device comes from the launching
 * intent, and initParams adds it with the user token to every request. disposeResult parses each
 * response and routes it to the summary or the chart. The radio group picks the chart period and
 * triggers a new request. mIsFirstShow chooses between the chart's first-load and refresh calls,
 * and also how label line breaks are written.
 */
package com.ralnenex.app.activity.ev

import android.graphics.Typeface
import android.os.Bundle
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
import com.ralnenex.app.model.HistoryBias
import com.ralnenex.app.model.MParam
import com.ralnenex.app.result.ResultAlarmData
import com.ralnenex.app.result.ResultHistoryBias
import com.ralnenex.app.util.DateUtil
import com.ralnenex.app.util.NumAnim
import com.ralnenex.app.view.EChartView
import com.ralnenex.common.view.MyToast

import java.util.Date

class HistoryEVBiasActivity : DataLoadActivity(), View.OnClickListener,
    RadioGroup.OnCheckedChangeListener {
    /**
     * True until setEchartsData has handed the first option to the chart; it is read both for
     * label formatting and for choosing setDataSource over refreshEchartsWithOption.
     */
    private var mIsFirstShow = true
    private lateinit var mFont: Typeface
    private lateinit var mLlBiasBadUse: View
    private lateinit var mTvBiasAverageScore: TextView
    private lateinit var mTvBiasTotalWear: TextView
    private lateinit var mTvBiasCorrect: TextView
    private lateinit var mTvBiasGoodUseHour: TextView
    private lateinit var mTvBiasGoodUseMinute: TextView
    private lateinit var mTvBiasBadUseHour: TextView
    private lateinit var mTvBiasBadUseMinute: TextView

    /**
     * Null when the intent carries no "device" extra; requests then send empty strings for
     * bleDress and glassesId rather than failing.
     */
    private var mDevice: Device? = null

    private lateinit var mRgChartStatistic: RadioGroup

    private lateinit var mChartView: EChartView

    /**
     * Axis labels and point values for the chart, kept parallel by index and rebuilt from scratch
     * on every chart response.
     */
    private var mXData = ArrayList<String>()
    private var mYData= ArrayList<String>()

    /**
     * Order matters: mDevice must be set before loadData triggers initParams, and initView must
     * assign the lateinit radio group before setListener uses it.
     */
    override fun init() {
        loadExtraData()
        initView()
        setListener()

        // Two independent requests, the summary and the day chart; each response arrives
        // separately in disposeResult.
        loadData(API.GET_HISTORY_SKEW_MAIN_INFO, false)
        loadData(API.GET_ALARM_DAY_DATA, true)
    }

    private fun loadExtraData() {
        val bundle: Bundle? = intent.extras
        if (bundle != null) {
            mDevice = bundle.getParcelable("device")
        }
    }

    private fun initView() {
        // createFromAsset throws if the font asset is absent, so every TextView below depends on
        // it; mFont must be set before any setDigitalFont call.
        mFont = Typeface.createFromAsset(assets, "digital-7.ttf")
        mTvBiasAverageScore = findViewById(R.id.history_ev_bias_tv_average_score)
        setDigitalFont(mTvBiasAverageScore)
        mTvBiasTotalWear = findViewById(R.id.history_ev_bias_tv_total_wear)
        setDigitalFont(mTvBiasTotalWear)
        mTvBiasCorrect = findViewById(R.id.history_ev_bias_tv_correct)
        setDigitalFont(mTvBiasCorrect)
        mTvBiasGoodUseHour = findViewById(R.id.history_ev_bias_tv_good_use_hour)
        setDigitalFont(mTvBiasGoodUseHour)
        mTvBiasGoodUseMinute = findViewById(R.id.history_ev_bias_tv_good_use_minute)
        setDigitalFont(mTvBiasGoodUseMinute)

        mLlBiasBadUse = findViewById(R.id.history_ev_bias_ll_use_bad_time)
        mTvBiasBadUseHour = findViewById(R.id.history_ev_bias_tv_bad_use_hour)
        setDigitalFont(mTvBiasBadUseHour)
        mTvBiasBadUseMinute = findViewById(R.id.history_ev_bias_tv_bad_use_minute)
        setDigitalFont(mTvBiasBadUseMinute)

        mRgChartStatistic = findViewById(R.id.history_ev_bias_rg_chart_statistic)
        mChartView = findViewById(R.id.history_ev_bias_echart)
    }

    private fun setDigitalFont(textView: TextView) {
        textView.typeface = mFont
    }

    /**
     * Only the back button is wired for clicks; the radio group reports through onCheckedChanged
     * instead.
     */
    private fun setListener() {
        val ids = intArrayOf(R.id.btn_back)
        for (id in ids) {
            findViewById<View>(id).setOnClickListener(this)
        }
        mRgChartStatistic.setOnCheckedChangeListener(this)
    }

    override fun onClick(v: View?) {
        v?.let {
            when (it.id) {
                R.id.btn_back -> finish()
            }
        }
    }

    /**
     * Each period reloads only the chart; the summary figures stay as first loaded. An unknown id
     * does nothing.
     */
    override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
        when (checkedId) {
            R.id.history_ev_bias_rb_chart_day -> {
                loadData(API.GET_ALARM_DAY_DATA, true)
            }
            R.id.history_ev_bias_rb_chart_week -> {
                loadData(API.GET_ALARM_WEEK_DATA, true)
            }
            R.id.history_ev_bias_rb_chart_month -> {
                loadData(API.GET_ALARM_MONTH_DATA, true)
            }
            R.id.history_ev_bias_rb_chart_year -> {
                loadData(API.GET_ALARM_YEAR_DATA, true)
            }
        }
    }

    /**
     * Builds request parameters for all APIs: shared token, bleDress and type first, then per-API
     * extras chosen by param.api.
     */
    override fun initParams(param: MParam) {
        param.addParam("token", F.mUser.token)
        param.addParam("bleDress", mDevice?.bleDress?:"")
        param.addParam("type", 1)
        when (param.api) {
            API.GET_HISTORY_SKEW_MAIN_INFO -> {
                param.addParam("glassesId", mDevice?.studentId?:"")
            }
            API.GET_ALARM_DAY_DATA -> {
                // Current hour as two digits, 00 to 23, e.g. 14 at 2:30 pm.
                val hours = DateUtil.dateToString(Date(), "HH")
                param.addParam("hours", hours)
            }
            API.GET_ALARM_WEEK_DATA -> {
                // Week and month both use "days", set to 7 and 30 here; month is a fixed 30
                // regardless of calendar length.
                param.addParam("days", 7)
            }
            API.GET_ALARM_MONTH_DATA -> {
                param.addParam("days", 30)
            }
            API.GET_ALARM_YEAR_DATA -> {
                // Current month as two digits, e.g. "04" in April, so the year view covers months
                // elapsed so far.
                val monthCount = DateUtil.dateToString(Date(), "MM")
                param.addParam("monthCount", monthCount)
            }
            else -> {}
        }
    }

    override fun disposeResult(api: API, response: String?) {
        // A null response shows the error toast; a parsed response that is not successful is
        // dropped without any message.
        if (response == null) {
            MyToast.showImgAndTextToast(this, R.mipmap.img_tip_error, R.string.request_error)
            return
        }
        when (api) {
            API.GET_HISTORY_SKEW_MAIN_INFO -> {
                val result = fromJson(response, ResultHistoryBias::class.java)
                if (result.isSuccess) {
                    result.data?.run {
                        setHistoryBiasInfo(this)
                    }
                }
            }
            // All four periods share one result type and one chart builder; the api value decides
            // how labels are built.
            API.GET_ALARM_DAY_DATA, API.GET_ALARM_WEEK_DATA, API.GET_ALARM_MONTH_DATA, API.GET_ALARM_YEAR_DATA -> {
                val result = fromJson(response, ResultAlarmData::class.java)
                if (result.isSuccess) {
                    setEchartsData(api, result.data)
                }
            }
            else -> {}
        }
    }

    private fun setHistoryBiasInfo(data: HistoryBias) {
        NumAnim.startAnim(mTvBiasAverageScore, data.avgScore)
        mTvBiasTotalWear.text = data.sumDays.toString()
        mTvBiasCorrect.text = data.useEyes.toString()
        // Minutes are split into hours and leftover minutes; with whole minutes, 135 shows as 2
        // and 15. The same split applies to skewMinutes.
        mTvBiasGoodUseHour.text = (data.rightMinutes / 60).toString()
        mTvBiasGoodUseMinute.text = (data.rightMinutes % 60).toString()
        mTvBiasBadUseHour.text = (data.skewMinutes / 60).toString()
        mTvBiasBadUseMinute.text = (data.skewMinutes % 60).toString()
    }

    /**
     * Builds a full GsonOption from scratch each call, so no state from the previous period
     * carries over.
     */
    private fun setEchartsData(api: API, data:ArrayList<AlarmData>){
        val option = GsonOption()
        val grid = Grid()
        // Grid margins: 30 left, 40 top, 20 right, 40 bottom, leaving room for the legend and
        // two-line axis labels.
        grid.x(30)
        grid.y(40)
        grid.x2(20)
        grid.y2(40)
        option.grid(grid)

        // The axis trigger shows a tooltip for the whole column under the pointer; the legend
        // entry must match the series name set below.
        option.tooltip().trigger(Trigger.axis)
        option.legend().data().add("偏头报警")
        option.legend().textStyle().color("#fff").fontSize(12)
        option.calculable(true)

        val categoryAxis = CategoryAxis()
        // No boundary gap puts the first and last points on the axis edges.
        categoryAxis.boundaryGap(false)
        categoryAxis.axisTick().show(false)
        categoryAxis.axisLabel().rotate(0)
        categoryAxis.axisLine().lineStyle(LineStyle().color("#fff").width(1))
        // Width 0 hides vertical split lines while the value axis keeps dashed horizontal ones.
        categoryAxis.splitLine().lineStyle(LineStyle().color("#fff").width(0))
        categoryAxis.axisLabel().textStyle(TextStyle().fontSize(8).color("#fff"))

        val valueAxis = ValueAxis()
        valueAxis.axisTick().show(false)
        valueAxis.axisLabel().rotate(0)
        valueAxis.axisLine().lineStyle(LineStyle().color("#fff").width(1))
        valueAxis.splitLine().lineStyle(LineStyle().type(LineType.dashed).color("#fff").width(1))
        valueAxis.axisLabel().textStyle(TextStyle().fontSize(12).color("#fff"))
        // scale(true) lets the value axis start above zero to fit the data range.
        valueAxis.scale(true)
        option.yAxis(valueAxis)

        // Cleared before filling; otherwise switching periods would append to earlier labels and
        // values.
        mXData.clear()
        mYData.clear()
        when(api){
            API.GET_ALARM_DAY_DATA -> {
                for (item in data){
                    // the line break is written escaped once the chart has been shown
                    mXData.add(item.hourStr.replace("-", if (mIsFirstShow) "\n" else "\\n"))
                    mYData.add(item.alarmCount.toString())
                }
            }
            API.GET_ALARM_WEEK_DATA, API.GET_ALARM_MONTH_DATA -> {
                for (item in data){
                    // Week and month labels take "MM-dd" from characters 5..9 and the year from
                    // 0..3, so dateStr must be at least 10 characters in "yyyy-MM-dd" order; a
                    // null or shorter dateStr throws from substring.
                    // Example: "2023-04-17" gives "04-17\n2023".
                    mXData.add(item.dateStr.substring(5,10)+(if (mIsFirstShow) "\n" else "\\n")+item.dateStr.substring(0,4))
                    mYData.add(item.alarmCount.toString())
                }
            }
            API.GET_ALARM_YEAR_DATA -> {
                for (item in data){
                    // month must be at least 7 characters with the month at 5..6 and the year at
                    // 0..3, otherwise substring throws. Example: "2023-04" gives
                    // "04\n2023". The year series plots count, not alarmCount.
                    mXData.add(item.month.substring(5,7)+(if (mIsFirstShow) "\n" else "\\n")+item.month.substring(0,4))
                    mYData.add(item.count.toString())
                }
            }
            else -> {}
        }
        // Labels are added after the when block, so an api outside the four chart ones yields an
        // empty axis and series.
        categoryAxis.data().addAll(mXData)
        option.xAxis(categoryAxis)

        val line = Line()
        // The series name matches the legend entry so the legend links to this line.
        line.smooth(true).name("偏头报警")
        line.itemStyle().normal().color("#fff").lineStyle().color("#fff")
        line.data().addAll(mYData)
        // Fills the area under the smoothed line in the same white as the stroke.
        line.areaStyle().typeDefault().color("#fff")
        line.symbol(Symbol.circle).symbolSize(5)
        option.series(line)

        // The first call loads the chart with setDataSource; mIsFirstShow flips only afterwards,
        // so this call's labels used the first-show break, and later calls refresh the existing
        // chart.
        if (mIsFirstShow){
            mChartView.setDataSource(option)
            mIsFirstShow = false
        }else{
            mChartView.refreshEchartsWithOption(option)
        }
    }

    /**
     * Layout supplied to the base activity; it must contain every view id looked up in initView
     * and setListener.
     */
    override fun getLayoutResID(): Int {
        return R.layout.activity_history_ev_bias
    }
}
