/*
 * Shows one Headline passed in the intent extra "headline": its title goes in a TextView and its
 * content is rendered as HTML in a WebView. It sends no requests, and the back button finishes the
 * activity.
 */
package com.ralnenex.app.activity

import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.ralnenex.app.R
import com.ralnenex.app.model.Headline
import com.ralnenex.app.util.HtmlUtil

class HeadlineDetailActivity : DataLoadActivity(), View.OnClickListener {

    private var mHeadline: Headline? = null
    private lateinit var mTvTitle: TextView
    private lateinit var mWebview: WebView

    override fun getLayoutResID(): Int {
        return R.layout.activity_headline_detail
    }

    override fun init() {
        // loadExtraData must run before initView, because initView reads mHeadline to fill the
        // views.
        loadExtraData()
        initView()
        setListener()
    }

    private fun loadExtraData() {
        val extras = intent.extras
        if (extras != null) {
            // getParcelable returns null when the key is absent, and then the title and web view
            // are left empty.
            mHeadline = extras.getParcelable<Headline>("headline")
        }
    }

    private fun initView() {
        mTvTitle = findViewById<TextView>(R.id.headline_detail_tv_title)
        mTvTitle.isSelected = true

        mWebview = findViewById<WebView>(R.id.headline_detail_webview)
        if (mHeadline != null) {
            mTvTitle.text = mHeadline?.title
            // Null content becomes an empty string before HtmlUtil.getHtmlData builds the page, so
            // the WebView always gets a non-null string.
            val content = mHeadline?.content ?: ""
            // Because the base URL is null, relative links and resources in the content have no
            // real base to resolve against.
            mWebview.loadDataWithBaseURL(
                null,
                HtmlUtil.getHtmlData(content),
                "text/html",
                "UTF-8",
                null
            )
        }
    }

    private fun setListener() {
        val listenerIds = intArrayOf(
            R.id.btn_back
        )
        for (id in listenerIds) {
            findViewById<View>(id).setOnClickListener(this)
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_back -> finish()
            else -> {
            }
        }
    }
}
