/*
 * Shows a banner carousel and a two-column grid of the user's devices, both filled through the
 * DataLoadFragment request cycle. loadData leads to initParams, which adds the request parameters,
 * and each response comes back through disposeResult, which branches on the API. Pull-to-refresh
 * sends the ads request and the device-list request together. An automatic refresh runs shortly
 * after the views are built and again whenever a DeviceOpEvent arrives. Unbinding stores the
 * chosen device in mDevice before the request so that initParams can read its studentId, and a
 * successful unbind posts a DeviceOpEvent that this fragment itself receives.
 */
package com.ralnenex.app.fragment

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralnenex.app.F
import com.ralnenex.app.R
import com.ralnenex.app.activity.AddDeviceActivity
import com.ralnenex.app.activity.ev.DeviceEVDetailActivity
import com.ralnenex.app.activity.td.DeviceTDDetailActivity
import com.ralnenex.app.adapter.DeviceAdapter
import com.ralnenex.app.constants.API
import com.ralnenex.app.model.Banner
import com.ralnenex.app.model.Device
import com.ralnenex.app.model.DeviceOpEvent
import com.ralnenex.app.model.MParam
import com.ralnenex.app.result.Result
import com.ralnenex.app.result.ResultBannerList
import com.ralnenex.app.result.ResultDeviceList
import com.ralnenex.app.util.SpacesItemDecoration
import com.ralnenex.app.view.BannerImageHolderView
import com.ralnenex.common.dialog.OnNewClickListener
import com.ralnenex.common.view.MyToast
import com.ralnenex.common.view.convenientbanner.ConvenientBanner
import com.ralnenex.common.view.convenientbanner.holder.CBViewHolderCreator
import com.ralnenex.common.view.cptr.PtrClassicFrameLayout
import com.ralnenex.common.view.cptr.PtrDefaultHandler
import com.ralnenex.common.view.cptr.PtrFrameLayout
import com.ralnenex.common.view.cptr.recyclerview.RecyclerAdapterWithHF
import de.greenrobot.event.EventBus

/**
 * 设备列表页
 */
class DevicesFragment : DataLoadFragment(), View.OnClickListener, DeviceAdapter.OnDeviceActionListener {

    /**
     * Backing list handed to setPages; it is cleared and refilled on every successful ads
     * response.
     */
    private val mBannerList = ArrayList<Banner>()

    /**
     * The same list instance is held by DeviceAdapter, so the grid updates by clearing and
     * refilling this list and then notifying the wrapping adapter.
     */
    private val mDeviceList = ArrayList<Device>()
    /**
     * Device picked for unbinding; set in onDeviceUnbind and read in initParams when the
     * UNBIND_DEVICE request is built.
     */
    private var mDevice: Device? = null

    private lateinit var mConvenientBanner: ConvenientBanner<Banner>
    private lateinit var mPtrFrame: PtrClassicFrameLayout
    private lateinit var mRvDevice: RecyclerView
    private lateinit var mDeviceAdapter: DeviceAdapter
    private lateinit var mHfAdapter: RecyclerAdapterWithHF
    private lateinit var mImgEmpty: ImageView

    override fun init() {
        initView()
        setListener()
    }

    private fun initView() {
        mConvenientBanner = findViewById(R.id.devices_convenient_banner)
        // The banner keeps a 980:500 ratio over the display width minus the x60 margin. For
        // example, a 1080 px display with x60 at 60 px gives a width of 1020 and a height of 500 ×
        // 1020 / 980 ≈ 520.4, which is truncated to 520.
        val bannerWidth = F.mDisplayWidth - resources.getDimensionPixelSize(R.dimen.x60)
        val bannerHeight = 500 * (bannerWidth / 980.0)
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, bannerHeight.toInt())
        mConvenientBanner.layoutParams = params

        mPtrFrame = findViewById(R.id.ptr_frame_layout)
        mRvDevice = findViewById(R.id.devices_rv_devices)
        mDeviceAdapter = DeviceAdapter(mContext!!, mDeviceList)
        mRvDevice.layoutManager = GridLayoutManager(mContext, 2)
        val decorationTable = HashMap<String, Int>()
        val margin = resources.getDimensionPixelSize(R.dimen.y13)
        decorationTable[SpacesItemDecoration.TOP_DECORATION] = margin
        decorationTable[SpacesItemDecoration.BOTTOM_DECORATION] = margin
        decorationTable[SpacesItemDecoration.LEFT_DECORATION] = margin
        decorationTable[SpacesItemDecoration.RIGHT_DECORATION] = margin
        mRvDevice.addItemDecoration(SpacesItemDecoration(decorationTable))
        // Change notifications must go through this header/footer wrapper, as disposeResult does
        // with notifyDataSetChangedHF.
        mHfAdapter = RecyclerAdapterWithHF(mDeviceAdapter as RecyclerView.Adapter<RecyclerView.ViewHolder>)
        mRvDevice.adapter = mHfAdapter
        // Delayed by 150 ms, then runs onRefreshBegin below, which performs the first load of both
        // ads and devices.
        mPtrFrame.postDelayed({ mPtrFrame.autoRefresh() }, 150)

        mImgEmpty = findViewById(R.id.devices_img_empty)
    }

    private fun setListener() {
        mPtrFrame.setPtrHandler(object : PtrDefaultHandler() {
            override fun onRefreshBegin(frame: PtrFrameLayout) {
                // Both requests go out at once, and each response calls refreshComplete in
                // disposeResult.
                loadData(API.GET_ADS, true)
                loadData(API.GLASSES_LIST, false)
            }
        })
        findViewById<View>(R.id.devices_btn_add_device).setOnClickListener(this)

        mDeviceAdapter.setOnDeviceActionListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.devices_btn_add_device -> {
                switchActivity(AddDeviceActivity::class.java, null)
            }
        }
    }

    override fun onDeviceUnbind(device: Device) {
        this.mDevice = device
        showUnbindDialog(device.glassName)
    }

    /**
     * Only the right button starts the unbind request; the left button just closes the dialog.
     */
    private fun showUnbindDialog(name: String) {
        showNewAlertsDialog("是否要解绑$name？", "否", "是", object : OnNewClickListener {
            override fun onLeftClick() {

            }

            override fun onRightClick() {
                loadData(API.UNBIND_DEVICE, true)
            }
        })
    }

    /**
     * A deviceType of 0 opens the EV detail screen and 1 opens the TD detail screen; any other
     * value does nothing. The device travels as a Parcelable under the key "device".
     */
    override fun onDeviceSelect(device: Device) {
        val data = Bundle()
        data.putParcelable("device", device)
        when (device.deviceType) {
            0 -> {
                switchActivity(DeviceEVDetailActivity::class.java, data)
            }
            1 -> {
                switchActivity(DeviceTDDetailActivity::class.java, data)
            }
        }
    }

    override fun getLayoutResID() = R.layout.fragment_devices

    override fun initParams(param: MParam) {
        when (param.api) {
            API.GET_ADS -> param.addParam("type", 1)
            API.GLASSES_LIST -> param.addParam("token", F.mUser.token)
            API.UNBIND_DEVICE -> {
                param.addParam("token", F.mUser.token)
                // Sends an empty studentId if no device has been picked.
                param.addParam("studentId", mDevice?.studentId ?: "")
            }
            else -> {}
        }
    }

    override fun disposeResult(api: API, response: String?) {
        // Runs first for every API and every outcome, so the refresh indicator stops no matter
        // which request answers.
        mPtrFrame.refreshComplete()
        // A null response is shown as a request-error toast and leaves the lists unchanged.
        if (response == null) {
            MyToast.showImgAndTextToast(mContext, R.mipmap.img_tip_error, R.string.request_error)
            return
        }
        when (api) {
            API.GET_ADS -> {
                val result = fromJson(response, ResultBannerList::class.java)
                // A failed ads result is dropped silently, so the previous banners stay.
                if (!result.isSuccess) {
                    return
                }
                setBannerData(result.data)
            }
            API.GLASSES_LIST -> {
                val result = fromJson(response, ResultDeviceList::class.java)
                if (!result.isSuccess) {
                    showToast(result.msg)
                    return
                }
                // The list is cleared before filtering, so only the latest response shows. Devices
                // with an empty bleDress are dropped: three returned devices with one blank
                // bleDress show two cards.
                mDeviceList.clear()
                val data = result.data
                if (!data.isEmpty()) {
                    data.filterTo(mDeviceList) { !TextUtils.isEmpty(it.bleDress) }
                }
                mHfAdapter.notifyDataSetChangedHF()
                // INVISIBLE keeps the image's layout space while the grid has items.
                mImgEmpty.visibility = if (mDeviceList.isEmpty()) View.VISIBLE else View.INVISIBLE
            }
            API.UNBIND_DEVICE -> {

                val result = fromJson(response, Result::class.java)
                if (!result.isSuccess) {
                    showNewHintDialog(result.msg)
                    return
                }

                // Every subscriber receives this event, including onEventMainThread below, which
                // reloads the list.
                EventBus.getDefault().post(DeviceOpEvent())
            }
            else -> {}
        }
    }

    private fun setBannerData(data: ArrayList<Banner>) {
        mBannerList.clear()
        if (!data.isEmpty()) {
            mBannerList.addAll(data)
        }

        // HolderCreator创建了ImageView
        mConvenientBanner.setPages(object : CBViewHolderCreator<BannerImageHolderView> {
            override fun createHolder(): BannerImageHolderView {
                return BannerImageHolderView()
            }
        }, mBannerList)
        // With exactly one banner, turning stops. With zero banners, startTurning's size check
        // also skips. Two or more banners rotate every 5000 ms.
        if (mBannerList.size == 1)
            stopTurning()
        else startTurning()
    }

    private fun startTurning() {
        if (mBannerList.size > 1)
            mConvenientBanner.startTurning(5000)
    }

    private fun stopTurning() {
        mConvenientBanner.stopTurning()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered for the fragment's whole lifetime and paired with unregister in onDestroy.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * EventBus runs handlers named onEventMainThread on the main thread. autoRefresh goes through
     * onRefreshBegin and so reloads both the banners and the devices.
     */
    fun onEventMainThread(event: DeviceOpEvent) {
        mPtrFrame.autoRefresh()
    }
}
