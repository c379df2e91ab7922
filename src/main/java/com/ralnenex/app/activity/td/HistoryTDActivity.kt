/*
 * Shows a device's bow and bias alarm history as two total durations split into day, hour and
 * minute counters, and as two line charts over a day, week, month or year. On init it reads the
 * device from the intent extras, binds the views, then requests the totals and the day data for
 * both charts. Each radio button in the statistic group requests a pair of endpoints: suffix-less
 * APIs feed the bow chart and the underscore-suffixed ones feed the bias chart. initParams builds
 * every request, and disposeResult parses each response by API and sends it to the counters or to
 * one chart builder.
 */
package com.ralnenex.app.activity.td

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
import com.ralnenex.app.model.HistoryTD
import com.ralnenex.app.model.MParam
import com.ralnenex.app.result.ResultAlarmData
import com.ralnenex.app.result.ResultHistoryTD
import com.ralnenex.app.util.DateUtil
import com.ralnenex.app.view.EChartView
import com.ralnenex.common.view.MyToast
import java.util.Date

/**
 * 历史头低
 */
class HistoryTDActivity : DataLoadActivity(), View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    /**
     * 选中的设备
     */
    private var mDevice:Device ?=null

    /**
     * 字体
     */
    private lateinit var mFont:Typeface

    /**
     * 低头 时长 天
     */
    private lateinit var mTvBowDay:TextView

    /**
     * 低头 时长 小时
     */
    private lateinit var mTvBowHour:TextView

    /**
     * 低头 时长 分钟
     */
    private lateinit var mTvBowMinute:TextView

    /**
     * 偏头 时长 天
     */
    private lateinit var mTvBiasDay:TextView

    /**
     * 偏头 时长 小时
     */
    private lateinit var mTvBiasHour:TextView

    /**
     * 偏头 时长 分钟
     */
    private lateinit var mTvBiasMinute:TextView

    /**
     * 切换统计 类型
     */
    private lateinit var mRgChartStatistic:RadioGroup

    /**
     * 低头图表
     */
    private lateinit var mChartViewBow: EChartView
    /**
     * True until the bow chart has been rendered once. It selects both the label line separator
     * and whether setBowEchartsData calls setDataSource or refreshEchartsWithOption.
     */
    private var mIsFirstShowBow = true

    /**
     * x轴 显示数据
     */
    private val mXDataBow = ArrayList<String>()

    /**
     * y轴 显示数据
     */
    private val mYDataBow = ArrayList<String>()

    /**
     * 偏头图表
     */
    private lateinit var mChartViewBias: EChartView
    /**
     * The bias counterpart of mIsFirstShowBow, kept separate so each chart switches from first
     * render to refresh on its own.
     */
    private var mIsFirstShowBias = true

    /**
     * x轴 显示数据
     */
    private val mXDataBias = ArrayList<String>()

    /**
     * y轴 显示数据
     */
    private val mYDataBias = ArrayList<String>()


    /**
     * Order matters: mDevice must be read before any loadData, because initParams reads it, and
     * initView must run before setListener, which uses the lateinit mRgChartStatistic.
     */
    override fun init() {
        loadExtraData()
        initView()
        setListener()

        loadData(API.GET_HISTORY_FILLET_MAIN_INFO, false)
        // 初始显示的是 今日 统计图表 加载数据
        loadData(API.GET_ALARM_DAY_DATA, true)
        // The bias day data is requested alongside the bow day data, so both charts start on the
        // same period as the default day view.
        loadData(API.GET_ALARM_DAY_DATA_, true)
    }

    /**
     * Without extras or a "device" entry, mDevice stays null and requests carry empty strings for
     * the device fields.
     */
    private fun loadExtraData() {
        intent.extras?.apply {
            mDevice = getParcelable("device")
        }
    }

    private fun initView() {
        // The digital-7.ttf asset is loaded once and shared by all six duration counters.
        mFont = Typeface.createFromAsset(assets, "digital-7.ttf")

        mTvBowDay = findViewById(R.id.history_td_tv_bow_day)
        setDigitalFont(mTvBowDay)
        mTvBowHour = findViewById(R.id.history_td_tv_bow_hour)
        setDigitalFont(mTvBowHour)
        mTvBowMinute = findViewById(R.id.history_td_tv_bow_minute)
        setDigitalFont(mTvBowMinute)

        mTvBiasDay = findViewById(R.id.history_td_tv_bias_day)
        setDigitalFont(mTvBiasDay)
        mTvBiasHour = findViewById(R.id.history_td_tv_bias_hour)
        setDigitalFont(mTvBiasHour)
        mTvBiasMinute = findViewById(R.id.history_td_tv_bias_minute)
        setDigitalFont(mTvBiasMinute)

        mRgChartStatistic = findViewById(R.id.history_td_rg_chart_statistic)

        mChartViewBow  = findViewById(R.id.history_td_echart_bow)
        mChartViewBias = findViewById(R.id.history_td_echart_bias)
    }

    private fun setDigitalFont(textView: TextView) {
        textView.typeface = mFont
    }

    private fun setListener() {
        // Only the back button is wired here; onClick ignores any other id.
        for (id in intArrayOf(R.id.btn_back)) {
            findViewById<View>(id).setOnClickListener(this)
        }

        // A listener set after initView, so a checked change fires only once the charts exist.
        mRgChartStatistic.setOnCheckedChangeListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_back -> finish()
        }
    }

    /**
     * Each period re-requests both charts. Ids outside these four cases do nothing, and responses
     * arrive separately, so the two charts can briefly show different periods.
     */
    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        when (checkedId) {
            // 日图表
            R.id.history_td_rb_chart_day -> {
                loadData(API.GET_ALARM_DAY_DATA, true)
                loadData(API.GET_ALARM_DAY_DATA_, false)
            }
            // 周图表
            R.id.history_td_rb_chart_week -> {
                loadData(API.GET_ALARM_WEEK_DATA, true)
                loadData(API.GET_ALARM_WEEK_DATA_, false)
            }

            // 月图表
            R.id.history_td_rb_chart_month -> {
                loadData(API.GET_ALARM_MONTH_DATA, true)
                loadData(API.GET_ALARM_MONTH_DATA_, false)
            }

            // 年图表
            R.id.history_td_rb_chart_year -> {
                loadData(API.GET_ALARM_YEAR_DATA, true)
                loadData(API.GET_ALARM_YEAR_DATA_, false)
            }
        }
    }

    /**
     * Every request gets token, bleDress (empty when there is no device) and type 2; the chart
     * endpoints then add their period parameter and their own type, 2 for the bow APIs and 1 for
     * the underscore-suffixed bias APIs.
     */
    override fun initParams(param: MParam) {
        param.addParam("token", F.mUser.token)
        param.addParam("bleDress", mDevice?.bleDress?:"")
        param.addParam("type", 2)

        when(param.api) {
            // 获取 头低 历史 总数据
            API.GET_HISTORY_FILLET_MAIN_INFO -> param.addParam("glassesId", mDevice?.studentId?:"")
            // 日统计 echart 数据
            API.GET_ALARM_DAY_DATA -> {
                // 表示请求 哪个小时的统计数据
                param.addParam("hours", DateUtil.dateToString(Date(),"HH"))
                // 表示请求 哪种类型的统计数据    1 偏头  2  低头
                param.addParam("type",2)
            }
            // 周统计 echart 数据
            API.GET_ALARM_WEEK_DATA -> {
                // 表示请求 统计数据是几天之内的
                param.addParam("days", 7)
                // 表示请求 哪种类型的统计数据    1 偏头  2  低头
                param.addParam("type",2)
            }
            // 月统计 echart 数据
            API.GET_ALARM_MONTH_DATA -> {
                // 表示请求 统计数据是几天之内的
                param.addParam("days", 30)
                // 表示请求 哪种类型的统计数据    1 偏头  2  低头
                param.addParam("type",2)
            }
            // 年统计 echart 数据
            API.GET_ALARM_YEAR_DATA -> {
                // 表示请求 哪个月的统计数据
                param.addParam("monthCount", DateUtil.dateToString(Date(),"MM"))
                // 表示请求 哪种类型的统计数据    1 偏头  2  低头
                param.addParam("type",2)
            }

            // 日统计 echart 数据
            API.GET_ALARM_DAY_DATA_ -> {
                // 表示请求 哪个小时的统计数据
                param.addParam("hours", DateUtil.dateToString(Date(),"HH"))
                // 表示请求 哪种类型的统计数据    1 偏头  2  低头
                param.addParam("type",1)
            }
            // 周统计 echart 数据
            API.GET_ALARM_WEEK_DATA_ -> {
                // 表示请求 统计数据是几天之内的
                param.addParam("days", 7)
                // 表示请求 哪种类型的统计数据    1 偏头  2  低头
                param.addParam("type",1)
            }
            // 月统计 echart 数据
            API.GET_ALARM_MONTH_DATA_ -> {
                // 表示请求 统计数据是几天之内的
                param.addParam("days", 30)
                // 表示请求 哪种类型的统计数据    1 偏头  2  低头
                param.addParam("type",1)
            }
            // 年统计 echart 数据
            API.GET_ALARM_YEAR_DATA_ -> {
                // 表示请求 哪个月的统计数据
                param.addParam("monthCount", DateUtil.dateToString(Date(),"MM"))
                // 表示请求 哪种类型的统计数据    1 偏头  2  低头
                param.addParam("type",1)
            }
            else -> {}
        }
    }

    override fun disposeResult(api: API, response: String?) {
        // A null response shows an error toast and stops. apply runs on the activity, so this is
        // the toast's context.
        response?:apply {
            MyToast.showImgAndTextToast(this, R.mipmap.img_tip_error, R.string.request_error)
            return
        }

        when(api) {

            // 获取头低 历史 总数据
            API.GET_HISTORY_FILLET_MAIN_INFO -> fromJson(response, ResultHistoryTD::class.java).let {
                // A failed result is dropped without a message, and the counters keep their
                // earlier values.
                if (!it.isSuccess) return

                it.data?.apply {
                    setHistoryTDInfo(this)
                }
            }

            // 低头  日周月年 统计 echart 数据
            API.GET_ALARM_DAY_DATA,API.GET_ALARM_WEEK_DATA,API.GET_ALARM_MONTH_DATA,API.GET_ALARM_YEAR_DATA
            -> fromJson(response, ResultAlarmData::class.java).let {
                if (!it.isSuccess) return

                // The api is passed on so the builder can choose how to format the x labels for
                // the period.
                setBowEchartsData(api, it.data)
            }

            // 偏头  日周月年 统计 echart 数据
            API.GET_ALARM_DAY_DATA_,API.GET_ALARM_WEEK_DATA_,API.GET_ALARM_MONTH_DATA_,API.GET_ALARM_YEAR_DATA_
            -> fromJson(response, ResultAlarmData::class.java).let {
                if (!it.isSuccess) return

                // Same path as the bow branch, but the data goes to the bias chart and its own
                // lists and flag.
                setBiasEchartsData(api, it.data)
            }
            else -> {}
        }
    }


    // ==============  处理往服务器请求数据后  主要是要显示数据的 ===============

    /**
     *  设置展示头低 历史 总数据
     */
    private fun setHistoryTDInfo(data: HistoryTD) {
        // 注意 默认显示头低的统计数据
        mTvBowDay.text = (data.nearMinutes/60/24).toString()
        // Minutes are split by integer division: 1500 minutes give 1500/60 = 25 hours, 25/24 = 1
        // day, 25%24 = 1 hour and 1500%60 = 0 minutes. The bias counters below use the same split.
        mTvBowHour.text = (data.nearMinutes/60%24).toString()
        mTvBowMinute.text = (data.nearMinutes%60).toString()

        mTvBiasDay.text = (data.skewMinutes/60/24).toString()
        mTvBiasHour.text = (data.skewMinutes/60%24).toString()
        mTvBiasMinute.text = (data.skewMinutes%60).toString()
    }

    /**
     * 设置低头图表数据
     */
    private fun setBowEchartsData(api: API, data:ArrayList<AlarmData>) {

        // Builds a fresh option on every call, with a white single-series smooth line. Only the x
        // labels and y values depend on the period, and one point is added per AlarmData so both
        // lists stay the same length.
        val option = GsonOption()

        val grid = Grid()
        // Grid margins in pixels: left 30, top 40, right 20, bottom 40. The bias chart uses the
        // same values so both charts line up.
        grid.x = 30
        grid.y = 40
        grid.x2 = 20
        grid.y2 = 40
        option.grid(grid)

        //加载和配置图例
        option.tooltip().trigger(Trigger.axis)

        option.legend().data().add("低头报警")
        option.legend().textStyle().color("#fff").fontSize(12)

        option.calculable(true)

        val categoryAxis = CategoryAxis()
        categoryAxis.boundaryGap(false).axisTick().show(false)
        categoryAxis.axisLabel().rotate(0)
        categoryAxis.axisLine().lineStyle(LineStyle().color("#fff").width(1))
        categoryAxis.splitLine().lineStyle(LineStyle().color("#fff").width(0))
        categoryAxis.axisLabel().textStyle(TextStyle().fontSize(8).color("#fff"))

        val valueAxis = ValueAxis()
        valueAxis.axisTick().show(false)
        valueAxis.axisLabel().rotate(0)
        valueAxis.axisLine().lineStyle(LineStyle().color("#fff").width(1))
        valueAxis.splitLine().lineStyle(LineStyle().type(LineType.dashed).color("#fff").width(1))
        valueAxis.axisLabel().textStyle(TextStyle().fontSize(12).color("#fff"))

        // scale(true) lets the value axis fit the data range instead of always starting at zero.
        valueAxis.scale(true)
        option.yAxis(valueAxis)

        // The lists are reused, so they are cleared first; otherwise a period switch would append
        // to the old points.
        mXDataBow.clear()
        mYDataBow.clear()

        when(api) {
            // 日图表视图 组装数据
            API.GET_ALARM_DAY_DATA -> {
                // 注意根据 hourStr 来确定 数据  时间的  是 几点几点来表示的
                // 此处可根据 需求来讲  - 来替换
                for (alarm in data) {

                    // A value such as 08-09 becomes 08, a line break, then 09. On the first render
                    // the separator is a real newline for setDataSource; later it is the two
                    // characters backslash and n for refreshEchartsWithOption.
                    mXDataBow.add(alarm.hourStr.replace("-", if (mIsFirstShowBow) "\n" else "\\n", false))
                    mYDataBow.add(alarm.alarmCount.toString())
                }
            }
            // 周 和 月  图表视图 组装数据
            API.GET_ALARM_WEEK_DATA,API.GET_ALARM_MONTH_DATA -> {
                // 注意根据 dateStr 来确定  数据精确到天  是  2019-02-20   这种格式 来表示
                for (alarm in data) {

                    // dateStr 2019-02-20 gives 02-20 over 2019. dateStr needs at least 10
                    // characters, or substring throws.
                    mXDataBow.add("${alarm.dateStr.substring(5, 10)}${if (mIsFirstShowBow) "\n" else "\\n"}${alarm.dateStr.substring(0, 4)}")
                    mYDataBow.add(alarm.alarmCount.toString())
                }
            }
            // 年图表视图 组装数据
            API.GET_ALARM_YEAR_DATA -> {
                // 注意根据 month 来确定  数据精确到月  是  2019-02  这种格式 来表示
                for (alarm in data) {

                    // The year view reads month and count, not dateStr and alarmCount. For
                    // example, 2019-02 gives 02 over 2019, so month needs at least 7 characters.
                    mXDataBow.add("${alarm.month.substring(5, 7)}${if (mIsFirstShowBow) "\n" else "\\n"}${alarm.month.substring(0, 4)}")
                    mYDataBow.add(alarm.count.toString())
                }
            }
            else -> {}
        }

        // Labels are added only after the loop, once mXDataBow holds exactly the points for this
        // api.
        categoryAxis.data().addAll(mXDataBow)
        option.xAxis(categoryAxis)

        val line = Line()
        line.smooth(true).name("低头报警")
        line.itemStyle().normal().color("#fff").lineStyle().color("#fff")

        // Values are added as strings in the same order as the labels, so index i on both axes
        // describes one AlarmData.
        line.data().addAll(mYDataBow)

        line.areaStyle().typeDefault().color("#fff")

        line.symbol(Symbol.circle).symbolSize(5)

        option.series(line)

        // The flag is cleared only after setDataSource. The labels above were already built with
        // the first-render separator, so the next call builds escaped labels for
        // refreshEchartsWithOption.
        if (mIsFirstShowBow) {
            mChartViewBow.setDataSource(option)
            mIsFirstShowBow = false
        } else {
            mChartViewBow.refreshEchartsWithOption(option)
        }
    }

    /**
     * 设置偏头图表数据
     */
    private fun setBiasEchartsData(api: API, data:ArrayList<AlarmData>) {

        // Mirrors setBowEchartsData with the bias legend, lists and flag, and it matches the
        // underscore-suffixed APIs instead.
        val option = GsonOption()

        val grid = Grid()
        grid.x = 30
        grid.y = 40
        grid.x2 = 20
        grid.y2 = 40
        option.grid(grid)

        //加载和配置图例
        option.tooltip().trigger(Trigger.axis)

        option.legend().data().add("偏头报警")
        option.legend().textStyle().color("#fff").fontSize(12)

        option.calculable(true)

        val categoryAxis = CategoryAxis()
        categoryAxis.boundaryGap(false).axisTick().show(false)
        categoryAxis.axisLabel().rotate(0)
        categoryAxis.axisLine().lineStyle(LineStyle().color("#fff").width(1))
        categoryAxis.splitLine().lineStyle(LineStyle().color("#fff").width(0))
        categoryAxis.axisLabel().textStyle(TextStyle().fontSize(8).color("#fff"))

        val valueAxis = ValueAxis()
        valueAxis.axisTick().show(false)
        valueAxis.axisLabel().rotate(0)
        valueAxis.axisLine().lineStyle(LineStyle().color("#fff").width(1))
        valueAxis.splitLine().lineStyle(LineStyle().type(LineType.dashed).color("#fff").width(1))
        valueAxis.axisLabel().textStyle(TextStyle().fontSize(12).color("#fff"))

        valueAxis.scale(true)
        option.yAxis(valueAxis)

        mXDataBias.clear()
        mYDataBias.clear()

        when(api) {
            // 日图表视图 组装数据
            API.GET_ALARM_DAY_DATA_ -> {
                // 注意根据 hourStr 来确定 数据  时间的  是 几点几点来表示的
                // 此处可根据 需求来讲  - 来替换
                for (alarm in data) {

                    // The separator follows mIsFirstShowBias, not the bow flag, because this chart
                    // may render for the first time at a different moment.
                    mXDataBias.add(alarm.hourStr.replace("-", if (mIsFirstShowBias) "\n" else "\\n", false))
                    mYDataBias.add(alarm.alarmCount.toString())
                }
            }
            // 周 和 月  图表视图 组装数据
            API.GET_ALARM_WEEK_DATA_,API.GET_ALARM_MONTH_DATA_ -> {
                // 注意根据 dateStr 来确定  数据精确到天  是  2019-02-20   这种格式 来表示
                for (alarm in data) {

                    // The same substring rules as the bow chart: dateStr must have at least 10
                    // characters.
                    mXDataBias.add("${alarm.dateStr.substring(5, 10)}${if (mIsFirstShowBias) "\n" else "\\n"}${alarm.dateStr.substring(0, 4)}")
                    mYDataBias.add(alarm.alarmCount.toString())
                }
            }
            // 年图表视图 组装数据
            API.GET_ALARM_YEAR_DATA_ -> {
                // 注意根据 month 来确定  数据精确到月  是  2019-02  这种格式 来表示
                for (alarm in data) {

                    mXDataBias.add("${alarm.month.substring(5, 7)}${if (mIsFirstShowBias) "\n" else "\\n"}${alarm.month.substring(0, 4)}")
                    mYDataBias.add(alarm.count.toString())
                }
            }
            else -> {}
        }

        categoryAxis.data().addAll(mXDataBias)
        option.xAxis(categoryAxis)

        val line = Line()
        line.smooth(true).name("偏头报警")
        line.itemStyle().normal().color("#fff").lineStyle().color("#fff")

        line.data().addAll(mYDataBias)

        line.areaStyle().typeDefault().color("#fff")

        line.symbol(Symbol.circle).symbolSize(5)

        option.series(line)



        // The same switch from first render to refresh as the bow chart, tracked by the bias flag.
        if (mIsFirstShowBias) {
            mChartViewBias.setDataSource(option)
            mIsFirstShowBias = false
        } else {
            mChartViewBias.refreshEchartsWithOption(option)
        }
    }

    // ======================================================================

    override fun getLayoutResID(): Int {
        // The layout must contain every id looked up in initView and setListener, or findViewById
        // returns null for the lateinit fields.
        return R.layout.activity_history_td
    }
}
