/*
 * Shows a screen where the user picks a device category to add, with an advertising banner above
 * the category grid. init builds the views and listeners, then requests GET_ADS; initParams adds
 * the "type" parameter to that request, and disposeResult parses the reply into banner pages.
 * Picking a category opens FillChildInfoActivity with the chosen device type. The activity
 * registers with EventBus for its whole lifetime and closes itself when a DeviceOpEvent arrives.
 */
package com.ralnenex.app.activity

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralnenex.app.F
import com.ralnenex.app.R
import com.ralnenex.app.adapter.DeviceCategoryAdapter
import com.ralnenex.app.constants.API
import com.ralnenex.app.model.Banner
import com.ralnenex.app.model.DeviceCategory
import com.ralnenex.app.model.DeviceOpEvent
import com.ralnenex.app.model.MParam
import com.ralnenex.app.result.ResultBannerList
import com.ralnenex.app.util.SpacesItemDecoration
import com.ralnenex.app.view.BannerImageHolderView
import com.ralnenex.common.view.MyToast
import com.ralnenex.common.view.convenientbanner.ConvenientBanner
import com.ralnenex.common.view.convenientbanner.holder.CBViewHolderCreator
import android.widget.LinearLayout
import de.greenrobot.event.EventBus

class AddDeviceActivity : DataLoadActivity(), View.OnClickListener, DeviceCategoryAdapter.OnDeviceCategorySelectListener {

    private lateinit var mConvenientBanner: ConvenientBanner<Banner>

    private val mBannerList: ArrayList<Banner> = ArrayList<Banner>()

    private lateinit var mRvCategory: RecyclerView
    private lateinit var mCategoryAdapter: DeviceCategoryAdapter
    private val mCategoryList: ArrayList<DeviceCategory> = ArrayList<DeviceCategory>()

    override fun init() {
        initView()
        setListener()
        loadData(API.GET_ADS, false)
    }

    override fun getLayoutResID(): Int = R.layout.activity_add_device

    private fun initView() {
        mConvenientBanner = findViewById(R.id.add_device_convenient_banner)
        // Sizes the banner to a 980:500 aspect ratio of the screen width less the x60 margin; for
        // example, with a 1080 px display and x60 at 60 px, (1080 − 60) / 980 × 500 = 520.4, which
        // truncates to 520 px.
        val height:Int = ((F.mDisplayWidth - resources.getDimensionPixelSize(R.dimen.x60)) / 980.0 * 500.0).toInt()
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height)
        mConvenientBanner.layoutParams = params

        mRvCategory = findViewById(R.id.add_device_rv_category)
        mCategoryAdapter = DeviceCategoryAdapter(this, mCategoryList)
        mRvCategory.layoutManager = GridLayoutManager(this, 2)
        val offset = resources.getDimensionPixelSize(R.dimen.y15)
        // The same y15 offset goes on all four sides of every cell, so in the two-column grid
        // adjacent cells are separated by twice that offset.
        mRvCategory.addItemDecoration(SpacesItemDecoration(hashMapOf(
                SpacesItemDecoration.TOP_DECORATION to offset,
                SpacesItemDecoration.BOTTOM_DECORATION to offset,
                SpacesItemDecoration.LEFT_DECORATION to offset,
                SpacesItemDecoration.RIGHT_DECORATION to offset)
        ))
        mRvCategory.adapter = mCategoryAdapter
        // The two categories are fixed in code rather than loaded. They are added after the
        // adapter is attached, so notifyDataSetChanged is needed to draw them; their deviceType
        // values 0 and 1 are what selection passes on.
        mCategoryList.addAll(arrayListOf(
                DeviceCategory(R.mipmap.img_category_ev, "EV镜", 0),
                DeviceCategory(R.mipmap.img_category_td, "坐姿矫正带", 1)
        ))
        mCategoryAdapter.notifyDataSetChanged()
    }

    private fun setListener() {
        for (id in intArrayOf(R.id.btn_back)) {
            findViewById<View>(id).setOnClickListener(this)
        }
        mCategoryAdapter.setOnDeviceCategorySelectListener(this)
    }

    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.btn_back -> finish()
        }
    }

    override fun onDeviceCategorySelect(deviceCategory: DeviceCategory) {
        val bundle = Bundle()
        // The next screen reads the category under the "device_type" key, so this key must match
        // on both sides.
        bundle.putInt("device_type", deviceCategory.deviceType)
        switchActivity(FillChildInfoActivity::class.java, bundle)
    }

    override fun initParams(param: MParam) {
        when(param.api) {
            API.GET_ADS -> param.addParam("type", 2)
            else -> {}
        }
    }

    override fun disposeResult(api: API, response: String?) {
        // A null response is treated as a failed request and shows the generic error toast; a
        // reply that is not marked successful returns without any message.
        if (response == null) {
            MyToast.showImgAndTextToast(this, R.mipmap.img_tip_error, R.string.request_error)
            return
        }
        when(api) {
            API.GET_ADS -> {
                val resultBannerList = response.fromJson(ResultBannerList::class.java)
                if (!resultBannerList.isSuccess) {
                    return
                }
                setBannerData(resultBannerList.data)
            }
            else -> {}
        }
    }

    private fun setBannerData(data: ArrayList<Banner>) {
        // The list is cleared first, so each reply replaces the previous banners rather than
        // appending to them.
        mBannerList.clear()
        if (!data.isEmpty()) {
            mBannerList.addAll(data)
        }
        mConvenientBanner.setPages(object: CBViewHolderCreator<Any> {
            override fun createHolder(): BannerImageHolderView {
                return BannerImageHolderView()
            }
        }, mBannerList)
        // A single page stops turning. An empty list falls through to startTurning, whose own size
        // check starts nothing, so only two or more pages auto-scroll.
        if (mBannerList.size == 1) {
            stopTurning()
        } else {
            startTurning()
        }
    }

    /**
     * 启动翻页
    */
    private fun startTurning() {
        if (mBannerList.size > 1) {
            // Turns to the next page every 5000 ms.
            mConvenientBanner.startTurning(5000)
        }
    }

    private fun stopTurning() {
        mConvenientBanner.stopTurning()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registration here is paired with unregistration in onDestroy, so events are only
        // delivered while the activity exists.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * EventBus calls this on the main thread for any DeviceOpEvent, closing this screen regardless
     * of the event's contents.
     */
    fun onEventMainThread(event: DeviceOpEvent) {
        finish()
    }
}
