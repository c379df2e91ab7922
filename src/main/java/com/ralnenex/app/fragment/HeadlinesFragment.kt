/*
 * Shows a pull-to-refresh screen with an image carousel above a paged headline list, and opens a
 * detail screen for a tapped headline. A refresh sets the page to 1 and requests both the carousel
 * and the list, while load-more raises the page and requests only the list. Both responses arrive
 * in disposeResult, which uses mPage to pick the completion call, to replace or append rows, and
 * to step back after a failure.
 */
package com.ralnenex.app.fragment

import android.os.Bundle
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralnenex.app.F
import com.ralnenex.app.R
import com.ralnenex.app.activity.HeadlineDetailActivity
import com.ralnenex.app.adapter.HeadlineAdapter
import com.ralnenex.app.constants.API
import com.ralnenex.app.model.Banner
import com.ralnenex.app.model.Headline
import com.ralnenex.app.model.MParam
import com.ralnenex.app.result.ResultBannerList
import com.ralnenex.app.result.ResultNewsList
import com.ralnenex.app.view.BannerImageHolderView
import com.ralnenex.common.view.MyToast
import com.ralnenex.common.view.convenientbanner.ConvenientBanner
import com.ralnenex.common.view.cptr.PtrClassicFrameLayout
import com.ralnenex.common.view.cptr.PtrDefaultHandler
import com.ralnenex.common.view.cptr.PtrFrameLayout
import com.ralnenex.common.view.cptr.loadmore.OnLoadMoreListener
import com.ralnenex.common.view.cptr.recyclerview.RecyclerAdapterWithHF

class HeadlinesFragment: DataLoadFragment(), RecyclerAdapterWithHF.OnItemClickListener {

    /** UI **/
    private lateinit var mPtrFrame: PtrClassicFrameLayout
    private lateinit var mConvenientBanner: ConvenientBanner<Banner>
    private lateinit var mRvHeadline: RecyclerView
    private lateinit var mHeadlineAdapter: HeadlineAdapter
    private lateinit var mHfAdapter: RecyclerAdapterWithHF

    /** 轮播数据 **/
    private val mBannerList = ArrayList<Banner>()

    /** 列表数据 **/
    private val mHeadlineList = ArrayList<Headline>()

    /** 分页页码 **/
    private var mPage: Int = 1

    override fun getLayoutResID(): Int {
        return R.layout.fragment_headlines
    }

    override fun init() {
        initView()
        setListener()
    }

    private fun initView() {
        mConvenientBanner = findViewById(R.id.headlines_convenient_banner)
        // 根据图片宽高比例设置轮播高度
        val height = ((F.mDisplayWidth - resources.getDimensionPixelSize(R.dimen.x60)) / 980.0 * 500.0).toInt()
        val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height)
        layoutParams.setMargins(0, resources.getDimensionPixelSize(R.dimen.y20), 0, 0)
        mConvenientBanner.layoutParams = layoutParams
        // 下拉刷新
        mPtrFrame = findViewById(R.id.ptr_frame_layout)
        // 头条列表
        mRvHeadline = findViewById(R.id.headlines_rv_headline)
        // 将列表适配器包装为带Header和Footer的适配器
        mRvHeadline.layoutManager = LinearLayoutManager(mContext)
        mHeadlineAdapter = HeadlineAdapter(mContext!!, mHeadlineList)
        // mHfAdapter is the adapter the RecyclerView sees, so list changes are signalled through
        // it (notifyDataSetChangedHF), while mHeadlineAdapter shares the same mHeadlineList
        // instance.
        mHfAdapter = RecyclerAdapterWithHF(mHeadlineAdapter as RecyclerView.Adapter<RecyclerView.ViewHolder>)
        mRvHeadline.adapter = mHfAdapter
        // 延迟自动刷新
        mPtrFrame.postDelayed({
            // Triggers onRefreshBegin, so the carousel and first page load without the user
            // pulling down.
            mPtrFrame.autoRefresh()
        }, 150)
    }

    private fun setListener() {
        // 下拉刷新
        mPtrFrame.ptrHandler = object : PtrDefaultHandler() {
            override fun onRefreshBegin(frame: PtrFrameLayout) {
                // Reset before both requests so the list asks for page 1 and disposeResult treats
                // the responses as a refresh that clears old rows.
                mPage = 1
                // 轮播
                loadData(API.GET_ADS, true)
                // 头条列表
                loadData(API.GET_NEWS_LIST, false)
            }
        }

        // 上拉加载更多
        mPtrFrame.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun loadMore() {
                // Raised before the request because initParams sends whatever mPage holds;
                // disposeResult lowers it again if the request fails.
                mPage++
                // 头条列表
                loadData(API.GET_NEWS_LIST, false)
            }
        })

        // 列表点击事件
        mHfAdapter.setOnItemClickListener(this)
    }

    override fun onItemClick(adapter: RecyclerAdapterWithHF?, vh: RecyclerView.ViewHolder?, position: Int) {
        val bundle = Bundle()
        bundle.putParcelable("headline", mHeadlineList[position])
        switchActivity(HeadlineDetailActivity::class.java, bundle)
    }

    override fun initParams(param: MParam) {
        when(param.api) {
            API.GET_ADS -> {
                param.addParam("type", 0)
            }
            API.GET_NEWS_LIST -> {
                param.addParam("title", "")
                // Sends mPage as it stands when the request is built, so it has to be set before
                // loadData is called.
                param.addParam("page", mPage)
            }
            else -> {}
        }
    }

    override fun disposeResult(api: API, response: String?) {
        // mPage is 1 only before the first load-more or after a refresh, so page 1 finishes the
        // pull-down indicator and any other page finishes load-more.
        if(mPage == 1) mPtrFrame.refreshComplete() else mPtrFrame.loadMoreComplete(true)
        if(response == null) {
            // A failed load-more leaves the page where it was, so the next one asks for it again.
            if(api == API.GET_NEWS_LIST && mPage > 1) mPage--
            MyToast.showImgAndTextToast(mContext, R.mipmap.img_tip_error, R.string.request_error)
            return
        }
        when(api) {
            API.GET_ADS -> {
                val resultBannerList = fromJson(response, ResultBannerList::class.java)
                if(!resultBannerList.isSuccess) return
                setBannerData(resultBannerList.data)
            }
            API.GET_NEWS_LIST -> {
                val resultNewsList = fromJson(response, ResultNewsList::class.java)
                if(!resultNewsList.isSuccess) {
                    // A failed news result steps a load-more page back, as the null-response case
                    // does.
                    if(mPage > 1) mPage--
                    return
                }
                // Without a page object, the response is dropped and the current rows stay as they
                // are.
                val page = resultNewsList.page ?: return
                // Page 1 replaces the rows; later pages append to them.
                if(mPage == 1) mHeadlineList.clear()
                val list = page.list
                if(list.isNotEmpty()) mHeadlineList.addAll(list)
                mHfAdapter.notifyDataSetChangedHF()
                // Load-more stays on only while fewer rows are held than totalCount; with 25 in
                // total and 10 per page, pages 1 and 2 leave it on (10, 20), and page 3 turns it
                // off (25).
                mPtrFrame.setLoadMoreEnable(mHeadlineList.size < page.totalCount)
            }
            else -> {}
        }
    }

    /** 设置轮播数据 **/
    private fun setBannerData(data: ArrayList<Banner>) {
        mBannerList.clear()
        if(data.isNotEmpty()) mBannerList.addAll(data)
        mConvenientBanner.setPages({ BannerImageHolderView()}, mBannerList)
                .setPointViewVisible(true)
                .setPageIndicator(intArrayOf(R.mipmap.ic_page_indicator, R.mipmap.ic_page_indicator_focused))
        // A single banner is shown still; zero or several go to startTurning, whose own size check
        // keeps an empty carousel from turning.
        if(mBannerList.size == 1) stopTurning() else startTurning()
    }

    /** 开始轮播 **/
    private fun startTurning() {
        if(mBannerList.size > 1) mConvenientBanner.startTurning(5000L)
    }

    /** 暂停轮播 **/
    private fun stopTurning() {
        mConvenientBanner.stopTurning()
    }
}
