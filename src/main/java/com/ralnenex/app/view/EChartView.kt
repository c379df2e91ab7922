package com.ralnenex.app.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast

import com.github.abel533.echarts.json.GsonOption

/**
 * WebView that loads a bundled ECharts page and lets the page pull its chart options from Kotlin
 * through a JavaScript object named "Android".
 */
class EChartView @JvmOverloads internal constructor(
        context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : WebView(context, attrs, defStyle) {

    /**
     * 本地图表数据源
     */
    private var mData: GsonOption? = null

    init {
        init()
    }

    /**
     * Called from the init block, so it runs during construction.
     */
    private fun init() {
        // A transparent background lets the parent layout show through wherever the chart page
        // leaves empty space.
        setBackgroundColor(resources.getColor(android.R.color.transparent))
        setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        val webSettings = settings
        // The chart page and the Android bridge both need JavaScript.
        webSettings.javaScriptEnabled = true
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.setSupportZoom(true)
        webSettings.displayZoomControls = true
        //第一个参数为要注入的Java对象，第二个为Javascript即将访问到对象的名称
        addJavascriptInterface(EChartInterface(context), "Android")
        // The page is loaded during construction, so it can run before setDataSource; until then
        // getChartOptions returns null.
        loadUrl("file:///android_asset/echart/biz/echart.html")
    }

    /**
     * Like other WebView calls, this must run on the UI thread.
     */
    fun setDataSource(data: GsonOption) {
        mData = data
        // The page pulls its options instead of having them pushed, so reloading it is how a new
        // data source gets drawn.
        reload()
    }

    /**
     * Hands a new option to the page already loaded, through its global refreshEcharts function.
     * The option JSON is put inside a single-quoted JavaScript string, so callers write label
     * line breaks as a backslash-n pair.
     */
    fun refreshEchartsWithOption(option: GsonOption) {
        // Kept too, so a later getChartOptions from the page returns the latest option.
        mData = option
        // The option JSON sits inside a single-quoted JavaScript string, so it must not contain an
        // unescaped single quote.
        loadUrl("javascript:refreshEcharts('$option')")
    }

    /**
     *
     * JavaScript调用本地Java代码的桥梁
     */
    inner class EChartInterface internal constructor(var context: Context) {

        /**
         * 提供给JS调用方法getChartOptions()，用于获取图表数据源options
         *
         * @return options的json格式字符串
         */
        @JavascriptInterface
        fun getChartOptions(): String? {
            // This is null until setDataSource has been called; otherwise it is the string form of
            // the GsonOption.
            return if (mData == null) null else mData!!.toString()
        }

        /**
         * 提供给JS调用方法showToast()
         */
        @JavascriptInterface
        fun showToast(msg: String) {
            // msg is whatever text the page passes.
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
        }
    }
}
