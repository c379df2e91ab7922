/*
 * Shows a device's walking history: an average score, the number of days that met the standard,
 * and a step-count line chart that switches between week, month and year. init reads the device
 * from the intent extras, binds views and listeners, and then requests the history summary and the
 * weekly chart data. Each request gets its parameters from initParams, chosen by the API. Each
 * response comes back through disposeResult, which sends summary data to the text views and chart
 * data to setEchartsData. The chart view receives its first option once and is refreshed after
 * that, which mIsFirstShow tracks.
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
import com.ralnenex.app.model.HistoryWalk
import com.ralnenex.app.model.MParam
import com.ralnenex.app.model.WalkData
import com.ralnenex.app.result.ResultHistoryWalk
import com.ralnenex.app.result.ResultWalkData
import com.ralnenex.app.util.DateUtil
import com.ralnenex.app.util.NumAnim
import com.ralnenex.app.view.EChartView
import com.ralnenex.common.view.MyToast
import java.util.Date

class HistoryEVWalkActivity : DataLoadActivity(), View.OnClickListener,
    RadioGroup.OnCheckedChangeListener {

    /**
     * Null when the intent carries no "device" parcelable; requests then send an empty bleDress.
     */
    private var mDevice: Device? = null
    private lateinit var mFont: Typeface
    private lateinit var mTvWalkAverageScore: TextView
    private lateinit var mTvReachStandardDay: TextView
    private lateinit var mRgChartStatistic: RadioGroup
    private lateinit var mChartView: EChartView
    /**
     * Stays true until the first chart option goes to the chart view. It decides both the form of
     * the label separator and whether setDataSource or refreshEchartsWithOption is called.
     */
    private var mIsFirstShow = true
    /**
     * Category labels and step counts for the current chart, rebuilt on every chart response.
     */
    private var mXData = ArrayList<String>()
    private var mYData = ArrayList<String>()


    override fun getLayoutResID(): Int = R.layout.activity_history_ev_walk

    /**
     * Views must be bound before setListener runs and before responses arrive, because both use
     * the lateinit fields. The week chart is requested directly here rather than through the radio
     * listener.
     */
    override fun init() {
        loadExtraData()
        initView()
        setListener()
        loadData(API.GET_STEP_HISTORY_INFO, false)
        loadData(API.GET_STEP_WEEK_DATA, true)
    }

    private fun loadExtraData() {
        intent?.extras?.let {
            mDevice = it.getParcelable("device")
        }
    }

    private fun initView() {
        // The font is loaded before the setDigitalFont calls, which read mFont; reading it unset
        // would throw.
        mFont = Typeface.createFromAsset(assets, "digital-7.ttf")
        mTvWalkAverageScore = findViewById(R.id.history_ev_walk_tv_average_score)
        setDigitalFont(mTvWalkAverageScore)
        mTvReachStandardDay = findViewById(R.id.history_ev_walk_tv_reach_standard_day)
        setDigitalFont(mTvReachStandardDay)
        mRgChartStatistic = findViewById(R.id.history_ev_walk_rg_chart_statistic)
        mChartView = findViewById(R.id.history_ev_walk_echart)
    }

    private fun setDigitalFont(textView: TextView) {
        textView.typeface = mFont
    }

    private fun setListener() {
        intArrayOf(R.id.btn_back).forEach {
            findViewById<View>(it).setOnClickListener(this)
        }
        mRgChartStatistic.setOnCheckedChangeListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_back -> finish()
        }
    }

    /**
     * Each range switch sends a new request, and the chart changes only when that response reaches
     * disposeResult.
     */
    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        when (checkedId) {
            R.id.history_ev_walk_rb_chart_week -> loadData(API.GET_STEP_WEEK_DATA, true)
            R.id.history_ev_walk_rb_chart_month -> loadData(API.GET_STEP_MONTH_DATA, true)
            R.id.history_ev_walk_rb_chart_year -> loadData(API.GET_STEP_YEAR_DATA, true)
        }
    }

    /**
     * Week and month requests send a day count of 7 or 30. The year request sends the current
     * month as a two-digit "MM" string, so the ninth month sends "09". The history summary request
     * gets only token and bleDress.
     */
    override fun initParams(param: MParam) {
        param.addParam("token", F.mUser.token)
        param.addParam("bleDress", mDevice?.bleDress ?: "")
        if (param.api == API.GET_STEP_WEEK_DATA) {
            param.addParam("days", 7)
        } else if (param.api == API.GET_STEP_MONTH_DATA) {
            param.addParam("days", 30)
        } else if (param.api == API.GET_STEP_YEAR_DATA) {
            param.addParam("monthCount", DateUtil.dateToString(Date(), "MM"))
        }
    }

    /**
     * A null response shows the error toast. A summary whose data is null and a chart result that
     * is not successful are both dropped without notice, so the previous display stays.
     */
    override fun disposeResult(api: API, response: String?) {
        if (response == null) {
            MyToast.showImgAndTextToast(this, R.mipmap.img_tip_error, R.string.request_error)
            return
        }
        when (api) {
            API.GET_STEP_HISTORY_INFO -> {
                fromJson(response, ResultHistoryWalk::class.java).data?.let {
                    setHistoryWalkInfo(it)
                }
            }
            API.GET_STEP_WEEK_DATA, API.GET_STEP_MONTH_DATA, API.GET_STEP_YEAR_DATA -> {
                val result = fromJson(response, ResultWalkData::class.java)
                if (!result.isSuccess) return
                setEchartsData(api, result.data)
            }
            else -> {}
        }
    }

    private fun setHistoryWalkInfo(data: HistoryWalk) {
        NumAnim.startAnim(mTvWalkAverageScore, data.avgScore)
        mTvReachStandardDay.text = data.standardDaysCount.toString()
    }

    private fun setEchartsData(api: API, data: ArrayList<WalkData>) {
        val option = GsonOption()

        val grid = Grid()
        grid.x(36)
        grid.y(40)
        grid.x2(20)
        grid.y2(40)
        option.grid(grid)

        option.tooltip().trigger(Trigger.axis)

        // The legend entry is linked to the series by name, so it must equal the name given to the
        // line further down.
        option.legend().data().add("运动步数")
        option.legend().textStyle().color("#fff").fontSize(12)

        option.calculable(true)

        val xAxis = CategoryAxis()
        xAxis.boundaryGap(false)
        xAxis.axisTick().show(false)
        xAxis.axisLabel().rotate(0)
        xAxis.axisLine().lineStyle(LineStyle().color("#fff").width(1))
        xAxis.splitLine().lineStyle(LineStyle().color("#fff").width(0))
        xAxis.axisLabel().textStyle(TextStyle().fontSize(8).color("#fff"))
        val yAxis = ValueAxis()
        yAxis.axisTick().show(false)
        yAxis.axisLabel().rotate(0)
        yAxis.axisLine().lineStyle(LineStyle().color("#fff").width(1))
        yAxis.splitLine().lineStyle(LineStyle().type(LineType.dashed).color("#fff").width(1))
        yAxis.axisLabel().textStyle(TextStyle().fontSize(8).color("#fff"))
        // Scaling lets the y-axis range start away from zero, so small differences in step counts
        // stay visible.
        yAxis.scale(true)
        option.yAxis(yAxis)

        // Cleared so that a new range does not add to the previous range's points.
        mXData.clear()
        mYData.clear()
        if (api == API.GET_STEP_YEAR_DATA) {
            for (item in data) {
                // monthStr is cut into characters 5–6 and 0–3, so a yyyy-MM value shows the month
                // above the year; a string shorter than 7 characters throws
                // StringIndexOutOfBoundsException.
                mXData.add(item.monthStr.substring(5, 7) + (if (mIsFirstShow) "\n" else "\\n") + item.monthStr.substring(0, 4))
                mYData.add(item.count.toString())
            }
        } else {
            // dateStr needs at least 10 characters; a yyyy-MM-dd value yields MM-dd above yyyy.
            for (item in data) {
                // The first render uses a real line break, later refreshes pass an escaped one
                mXData.add(
                    item.dateStr.substring(5, 10)
                            + (if (mIsFirstShow) "\n" else "\\n")
                            + item.dateStr.substring(0, 4)
                )
                mYData.add(item.count.toString())
            }
        }

        xAxis.data().addAll(mXData)
        option.xAxis(xAxis)
        var line = Line().smooth(true).name("运动步数")
        line.itemStyle().normal().color("#fff").lineStyle().color("#fff")
        // Counts are added as strings in the same order as the labels, so each point lines up with
        // its label by index.
        line.data().addAll(mYData)
        line.areaStyle().typeDefault().color("#fff")
        line.symbol(Symbol.circle).symbolSize(5)
        option.series(line)

        // The flag flips only after the first setDataSource call, so every later response, from
        // any range, goes through the refresh call.
        if (mIsFirstShow) {
            mChartView.setDataSource(option)
            mIsFirstShow = false
        } else {
            mChartView.refreshEchartsWithOption(option)
        }
    }

}
