/*
 * Shows the user's devices in a two-column grid with pull-to-refresh. Every reload path, whether a
 * manual pull, the delayed automatic refresh at start-up or a ChildOpEvent from EventBus, ends in
 * loadData(API.GLASSES_LIST), and disposeResult replaces the contents of mChildrenList and
 * notifies the header/footer wrapper adapter. The list object is shared with ChildrenAdapter, so
 * it is changed in place rather than reassigned. Tapping a device opens ChildDetailActivity with
 * that Device as a Parcelable, and the add button opens AddChildActivity. The activity registers
 * with EventBus in onCreate and unregisters in onDestroy, so events reach it only while it exists.
 */
package com.ralnenex.app.activity

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralnenex.app.F
import com.ralnenex.app.R
import com.ralnenex.app.adapter.ChildrenAdapter
import com.ralnenex.app.constants.API
import com.ralnenex.app.model.ChildOpEvent
import com.ralnenex.app.model.Device
import com.ralnenex.app.model.MParam
import com.ralnenex.app.result.ResultDeviceList
import com.ralnenex.app.util.SpacesItemDecoration
import com.ralnenex.common.view.MyToast
import com.ralnenex.common.view.cptr.PtrClassicFrameLayout
import com.ralnenex.common.view.cptr.PtrDefaultHandler
import com.ralnenex.common.view.cptr.PtrFrameLayout
import com.ralnenex.common.view.cptr.recyclerview.RecyclerAdapterWithHF
import de.greenrobot.event.EventBus

class MyChildrenActivity : DataLoadActivity(), View.OnClickListener, ChildrenAdapter.OnChildrenActionListener {

  private lateinit var mPtrFrame: PtrClassicFrameLayout
  private lateinit var mRvChildren: RecyclerView
  private lateinit var mChildrenAdapter: ChildrenAdapter
  private lateinit var mHfAdapter: RecyclerAdapterWithHF
  private lateinit var mImgEmpty: ImageView

  /**
   * The adapter holds this same list, so it must only be cleared and refilled, never replaced with
   * a new list object.
   */
  private val mChildrenList = ArrayList<Device>()

  override fun getLayoutResID(): Int {
    return R.layout.activity_my_children
  }

  override fun init() {
    initView()
    setListener()
  }

  private fun initView() {
    mPtrFrame = findViewById<PtrClassicFrameLayout>(R.id.ptr_frame_layout)
    mRvChildren = findViewById<RecyclerView>(R.id.my_children_rv_children)
    mChildrenAdapter = ChildrenAdapter(this, mChildrenList)
    mRvChildren.layoutManager = GridLayoutManager(this, 2)
    val decorationMap = HashMap<String, Int>()
    // The same pixel gap is applied to all four sides of every grid cell.
    val value = resources.getDimensionPixelSize(R.dimen.y13)
    decorationMap.put(SpacesItemDecoration.TOP_DECORATION, value)
    decorationMap.put(SpacesItemDecoration.BOTTOM_DECORATION, value)
    decorationMap.put(SpacesItemDecoration.LEFT_DECORATION, value)
    decorationMap.put(SpacesItemDecoration.RIGHT_DECORATION, value)
    mRvChildren.addItemDecoration(SpacesItemDecoration(decorationMap))
    // The RecyclerView gets the wrapper, so change notifications go through
    // mHfAdapter.notifyDataSetChangedHF rather than the inner adapter.
    mHfAdapter = RecyclerAdapterWithHF(mChildrenAdapter as RecyclerView.Adapter<RecyclerView.ViewHolder>)
    mRvChildren.adapter = mHfAdapter
    // Start the first load shortly after the layout is set up
    mPtrFrame.postDelayed({
      mPtrFrame.autoRefresh()
    }, 150)
    // This is assigned before the posted refresh can run, because that runnable is queued on the
    // main thread and runs after init returns, so disposeResult always finds it set.
    mImgEmpty = findViewById<ImageView>(R.id.my_children_img_empty)
  }

  private fun setListener() {
    mPtrFrame.setPtrHandler(object : PtrDefaultHandler() {
      override fun onRefreshBegin(frame: PtrFrameLayout?) {
        // Pulling down, autoRefresh and the event handler all reach the server only through this
        // callback.
        loadData(API.GLASSES_LIST, false)
      }
    })
    val ids = intArrayOf(R.id.btn_back, R.id.my_children_btn_add_child)
    for (id in ids) {
      findViewById<View>(id).setOnClickListener(this)
    }
    mChildrenAdapter.setOnChildrenActionListener(this)
  }

  override fun onClick(v: View?) {
    when (v?.id) {
      R.id.btn_back -> finish()
      R.id.my_children_btn_add_child -> switchActivity(AddChildActivity::class.java,  null)
    }
  }

  override fun onChildrenSelect(child: Device) {
    val bundle = Bundle()
    bundle.putParcelable("device", child)
    switchActivity(ChildDetailActivity::class.java, bundle)
  }

  override fun initParams(param: MParam) {
    when (param.api) {
      API.GLASSES_LIST -> param.addParam("token", F.mUser.token)
      else -> {}
    }
  }

  override fun disposeResult(api: API, response: String?) {
    // The refresh indicator is stopped first, so it ends on every outcome, including a null
    // response and a failed result.
    mPtrFrame.refreshComplete()
    if (null == response) {
      MyToast.showImgAndTextToast(this, R.mipmap.img_tip_error, R.string.request_error)
      return
    }
    when (api) {
      API.GLASSES_LIST -> {
        val result = fromJson(response, ResultDeviceList::class.java)
        if (!result.isSuccess) {
          // On a failed result the previously shown devices are kept unchanged.
          showToast(result.msg)
          return
        }
        // Clearing before the emptiness check means an empty result empties the grid, e.g. 3
        // devices followed by a reply with 0 leaves no cells and shows the empty image.
        mChildrenList.clear()
        val list = result.data
        if (!list.isEmpty()) {
          mChildrenList.addAll(list)
        }
        mHfAdapter.notifyDataSetChangedHF()
        // INVISIBLE keeps the empty image's space in the layout when devices exist, rather than
        // removing it as GONE would.
        mImgEmpty.visibility = if (mChildrenList.isEmpty()) View.VISIBLE else View.INVISIBLE
      }
      else -> {}
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    EventBus.getDefault().register(this)
  }

  override fun onDestroy() {
    super.onDestroy()
    EventBus.getDefault().unregister(this)
  }

  // Reload the list whenever a child operation event is posted
  fun onEventMainThread(event: ChildOpEvent) {
    // autoRefresh goes through onRefreshBegin, so an event reloads the same way a manual pull
    // does.
    mPtrFrame.autoRefresh()
  }
  
}
