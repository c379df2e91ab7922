/*
 * Shows a device's sleep history: an average score, a count of days that met the standard, and a
 * line chart of wake-up and fall-asleep times over the last 7 or 30 days. The device comes from
 * the Intent, and its bleDress is sent with the user token on every request. init starts the
 * summary request and the weekly chart request, and the radio group requests weekly or monthly
 * data again. disposeResult sends summary responses to the text views and chart responses to
 * setEchartsData. setEchartsData rebuilds the whole chart option, then creates or refreshes the
 * chart view depending on mIsFirstShow.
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
import com.ralnenex.app.model.Device
import com.ralnenex.app.model.HistorySleep
import com.ralnenex.app.model.MParam
import com.ralnenex.app.model.SleepData
import com.ralnenex.app.result.ResultHistorySleep
import com.ralnenex.app.result.ResultSleepData
import com.ralnenex.app.util.DateUtil
import com.ralnenex.app.util.NumAnim
import com.ralnenex.app.view.EChartView
import com.ralnenex.common.util.Arith
import com.ralnenex.common.util.NumberParser
import com.ralnenex.common.view.MyToast

import java.util.Calendar

class HistoryEVSleepActivity : DataLoadActivity(), View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    /**
     * 睡眠平均分
     */
    private lateinit var mTvSleepAverageScore: TextView
    /**
     * 达到标准天数
     */
    private lateinit var mTvReachStandardDay: TextView
    /**
     * 入睡时间
     */
    private lateinit var mTvSleepTime: TextView
    /**
     * 起床时间
     */
    private lateinit var mTvWakeTime: TextView
    /**
     * 睡眠时长小时数
     */
    private lateinit var mTvSleepLengthHour: TextView
    /**
     * 睡眠时长分钟数
     */
    private lateinit var mTvSleepLengthMinute: TextView
    /**
     * 数字字体
     */
    private lateinit var mFont: Typeface
    /**
     * 历史图表统计方式切换
     */
    private lateinit var mRgChartStatistic: RadioGroup
    /**
     * 统计图表
     */
    private lateinit var mChartView: EChartView

    /**
     * Stays true until the first chart is drawn. It picks setDataSource over
     * refreshEchartsWithOption and also decides how the line break in x-axis labels is written.
     */
    private var mIsFirstShow = true

    /**
     * Stays null when the Intent has no extras; initParams then sends an empty bleDress.
     */
    private var mDevice:Device? = null

    /**
     * 统计图表X轴数据
     */
    private val mXData = ArrayList<String>()
    /**
     * 统计图表Y轴起床数据
     */
    private val mYUpData = ArrayList<String>()
    /**
     * 统计图表Y轴入睡数据
     */
    private val mYSleepData = ArrayList<String>()

    override fun init() {
        // The order matters. mDevice must be set before any request builds its parameters, and the
        // views must exist before listeners are attached and before responses are bound.
        loadExtraData()
        initView()
        setListener()
        loadData(API.GET_SLEEP_HISTORY_INFO, false)
        loadData(API.GET_UP_AND_SLEEP_TIME_WEEK_DATA, true)
    }

    /**
     * 加载Intent传入的额外的数据
     */
    private fun loadExtraData(){
        val extras = intent.extras
        if (extras!=null){
            mDevice = extras.getParcelable<Device>("device")
        }
    }

    /**
     * 初始化控件
     */
    private fun initView() {
        // The font has to be loaded before the setDigitalFont calls below, because they read
        // mFont.
        mFont = Typeface.createFromAsset(assets, "digital-7.ttf")

        mTvSleepAverageScore = findViewById(R.id.history_ev_sleep_tv_average_score)
        setDigitalFont(mTvSleepAverageScore)

        mTvReachStandardDay = findViewById(R.id.history_ev_sleep_tv_reach_standard_day)
        setDigitalFont(mTvReachStandardDay)

        mTvSleepTime = findViewById(R.id.history_ev_sleep_tv_sleep_time)
        setDigitalFont(mTvSleepTime)

        mTvWakeTime = findViewById(R.id.history_ev_sleep_tv_wake_time)
        setDigitalFont(mTvWakeTime)

        mTvSleepLengthHour = findViewById(R.id.history_ev_sleep_tv_sleep_length_hour)
        setDigitalFont(mTvSleepLengthHour)

        mTvSleepLengthMinute = findViewById(R.id.history_ev_sleep_tv_sleep_length_minute)
        setDigitalFont(mTvSleepLengthMinute)

        mRgChartStatistic = findViewById(R.id.history_ev_sleep_rg_chart_statistic)

        mChartView = findViewById(R.id.history_ev_sleep_echart)
    }

    /**
     * 设置数字字体
     */
    private fun setDigitalFont(textView: TextView) {
        textView.typeface = mFont
    }

    /**
     * 设置监听
     */
    private fun setListener() {
        val listenerIds = intArrayOf(R.id.btn_back)

        for (id in listenerIds) {
            findViewById<View>(id).setOnClickListener(this)
        }

        mRgChartStatistic.setOnCheckedChangeListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_back -> finish()
        }
    }

    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        when (checkedId) {
            // Each switch sends a new request. The chart only changes when that response reaches
            // setEchartsData.
            R.id.history_ev_sleep_rb_chart_week -> loadData(API.GET_UP_AND_SLEEP_TIME_WEEK_DATA, true)
            R.id.history_ev_sleep_rb_chart_month -> loadData(API.GET_UP_AND_SLEEP_TIME_MONTH_DATA, true)
        }
    }

    override fun initParams(param: MParam) {
        param.addParam("token", F.mUser.token)
        // Every request carries the token and device address. Only the two chart APIs add a days
        // count; the summary request has none.
        param.addParam("bleDress",mDevice?.bleDress?:"")
        when (param.api) {
            API.GET_UP_AND_SLEEP_TIME_WEEK_DATA -> param.addParam("days", 7)
            API.GET_UP_AND_SLEEP_TIME_MONTH_DATA -> param.addParam("days", 30)
            else -> {}
        }
    }

    override fun disposeResult(api: API, response: String?) {
        // A null response is treated as a failed request and only shows an error toast.
        if (response == null) {
            MyToast.showImgAndTextToast(this, R.mipmap.img_tip_error, R.string.request_error)
            return
        }
        when (api) {
            API.GET_SLEEP_HISTORY_INFO -> {
                val resultHistorySleep = fromJson(response, ResultHistorySleep::class.java)
                // An unsuccessful result returns without a message, so the values already on
                // screen stay.
                if (!resultHistorySleep.isSuccess) return
                val historySleep = resultHistorySleep.data
                if (historySleep != null) setHistorySleepInfo(historySleep)
            }
            API.GET_UP_AND_SLEEP_TIME_WEEK_DATA, API.GET_UP_AND_SLEEP_TIME_MONTH_DATA -> {
                val resultSleepData = fromJson(response, ResultSleepData::class.java)
                if (!resultSleepData.isSuccess) return
                setEchartsData(resultSleepData.data)
            }
            else -> {}
        }
    }

    private fun setHistorySleepInfo(historySleep: HistorySleep) {
        // The average score is animated into the view, while the day count is set directly.
        NumAnim.startAnim(mTvSleepAverageScore, historySleep.avgScore)
        mTvReachStandardDay.text = historySleep.standardDaysCount.toString()
    }

    private fun setEchartsData(listSleepData: ArrayList<SleepData>) {
        val option = GsonOption()

        val grid = Grid()
        grid.setX(30)
        grid.setY(40)
        grid.setX2(20)
        grid.setY2(40)
        option.grid(grid)

        option.tooltip().trigger(Trigger.axis)

        option.legend().data().addAll(arrayListOf("起床时间", "睡眠时间"))
        option.legend().textStyle().color("#fff").fontSize(12)

        option.calculable(true)

        val categoryAxis = CategoryAxis()
        categoryAxis.boundaryGap(false)
                .apply {
                    axisTick().show(false)
                    axisLabel().rotate(0)
                    axisLine().lineStyle(LineStyle().color("#fff").width(1))
                    splitLine().lineStyle(LineStyle().color("#fff").width(0))
                    axisLabel().textStyle(TextStyle().fontSize(8).color("#fff"))
                }

        val valueAxis = ValueAxis()
        valueAxis.apply {
            axisTick().show(false)
            axisLabel().rotate(0)
            axisLine().lineStyle(LineStyle().color("#fff").width(1))
            splitLine().lineStyle(LineStyle().type(LineType.dashed).color("#fff").width(0))
            axisLabel().textStyle(TextStyle().fontSize(12).color("#fff"))
            // A fixed range of 0 to 24 split into 12 parts puts a grid line every 2 hours,
            // matching the hour.fraction values from convert2TimeNum.
            scale(true)
            min(0)
            max(24)
            splitNumber(12)
        }

        option.yAxis(valueAxis)

        // The lists are fields shared across calls, so they are emptied first; otherwise switching
        // between week and month would pile up points. An empty response leaves all three lists
        // empty.
        mXData.clear()
        mYUpData.clear()
        mYSleepData.clear()

        // 每条记录的入睡时间显示在前一天的日期上，因此X轴从首条记录的前一天开始，末尾再补上最后一条记录的日期
        listSleepData.forEachIndexed { index, sleepData ->
            if (index == 0) {
                val date = DateUtil.stringToDate(sleepData.dateStr, "yyyy-MM-dd")
                val calendar = Calendar.getInstance()
                calendar.time = date
                // Subtracting a day through Calendar handles month and year boundaries, so
                // 2024-01-01 gives 2023-12-31.
                calendar.add(Calendar.DAY_OF_MONTH, -1)
                val yesterday = DateUtil.dateToString(calendar.time, "yyyy-MM-dd")
                // The label is MM-dd over yyyy, cut from a yyyy-MM-dd string. The first render
                // uses a real newline; later refreshes put a literal backslash-n in the string.
                // Keep this in step with the two chart calls at the end.
                mXData.add("${yesterday.substring(5, 10)}${if (mIsFirstShow) "\n" else "\\n"}${yesterday.substring(0, 4)}")
                mYUpData.add("-")
                // The no-record marker becomes "-", which leaves a gap in the line instead of a
                // point.
                mYSleepData.add(if (sleepData.sleepTime == "无记录") "-" else convert2TimeNum(sleepData.sleepTime).toString())
            } else if (index < listSleepData.size) {
                // With records for 06-02 and 06-03, the x axis is 06-01, 06-02, 06-03. Wake-up
                // values are -, up(06-02), up(06-03), and sleep values are sleep(06-02),
                // sleep(06-03), -. Each list has one more entry than there are records.
                val lastSleepData = listSleepData[index - 1]
                mXData.add("${lastSleepData.dateStr.substring(5, 10)}${if (mIsFirstShow) "\n" else "\\n"}${lastSleepData.dateStr.substring(0, 4)}")
                mYUpData.add(if (lastSleepData.upTime == "无记录") "-" else convert2TimeNum(lastSleepData.upTime).toString())
                mYSleepData.add(if (sleepData.sleepTime == "无记录") "-" else convert2TimeNum(sleepData.sleepTime).toString())
            }
            // The last record's own date closes the axis, also when it is the only record.
            if (index == listSleepData.size - 1) {
                // This needs dateStr to be at least 10 characters in yyyy-MM-dd form, or substring
                // throws.
                mXData.add("${sleepData.dateStr.substring(5, 10)}${if (mIsFirstShow) "\n" else "\\n"}${sleepData.dateStr.substring(0, 4)}")
                mYUpData.add(if (sleepData.upTime == "无记录") "-" else convert2TimeNum(sleepData.upTime).toString())
                mYSleepData.add("-")
            }
        }

        // The category data is filled only after the loop, so labels and both series always have
        // equal lengths.
        with(categoryAxis.data()) {
            addAll(mXData)
        }
        option.xAxis(categoryAxis)

        val line = Line()
        line.smooth(true)
                .name("起床时间")
                .apply {
                    itemStyle().normal().color("#fff").lineStyle().color("#fff")
                    data().addAll(mYUpData)
                    symbol(Symbol.circle).symbolSize(5)
                }
        option.series(line)

        val line2 = Line()
        line2.smooth(true)
                .name("睡眠时间")
                .apply {
                    itemStyle().normal().color("#3DCB9A").lineStyle().color("#3DCB9A")
                    data().addAll(mYSleepData)
                    symbol(Symbol.circle).symbolSize(5)
                }
        option.series(line2)

        // Only the first render hands the option to the view with setDataSource. Later renders
        // refresh it and keep the same view.
        if (mIsFirstShow) {
            mChartView.setDataSource(option)
            mIsFirstShow = false
        } else {
            mChartView.refreshEchartsWithOption(option)
        }
    }

    /**
     * 时:分转时.xxx
     */
    private fun convert2TimeNum(time: String): Double {
        // The time must be at least 16 characters in the form yyyy-MM-dd HH:mm, since hour and
        // minute are read by fixed positions.
        val hour = time.substring(11, 13)
        val minute = time.substring(14, 16)
        // Minutes are divided by 100, not 60, and rounded to 2 places. So 23:45 becomes 23.45,
        // which the chart shows as a clock-like reading rather than a true fraction of an hour. A
        // part that fails to parse counts as 0.
        return Arith.add(NumberParser.parseDouble(hour, 0.0),
                Arith.div(NumberParser.parseDouble(minute, 0.0), 100.0, 2))
    }

    /**
     * This is the layout that provides every view id looked up in initView and setListener.
     */
    override fun getLayoutResID(): Int = R.layout.activity_history_ev_sleep
}
