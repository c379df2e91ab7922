package com.ralnenex.common.view.cptr;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralnenex.common.view.cptr.loadmore.OnLoadMoreListener;

/**
 * 下拉刷新 / 加载更多. Holds one content view (its first child). Pulling the content down moves
 * it with half the finger's distance and shows a spinner above it; released at least one header
 * height down, while the handler's checkCanDoRefresh allows it, the refresh begins and the content
 * stays lowered until refreshComplete(). When load-more is enabled and the content is a
 * RecyclerView scrolled to its last item, the load-more listener is called once, until
 * loadMoreComplete().
 */
public class PtrFrameLayout extends FrameLayout {

    private final int mTouchSlop;
    /** The header's height, which is also the pull distance that starts a refresh. */
    private final int mHeaderHeight;
    private final ProgressBar mHeader;
    private View mContent;
    private PtrHandler mPtrHandler;
    private OnLoadMoreListener mOnLoadMoreListener;
    private boolean mRefreshing;
    private boolean mLoadMoreEnable;
    private boolean mLoadingMore;
    private boolean mPulling;
    private float mDownX;
    private float mDownY;
    private int mOffset;

    public PtrFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // 60 dp in pixels. At density 2 this is 120 px, and the spinner is 60 px with a 30 px top
        // margin, centred in the gap left by the lowered content.
        mHeaderHeight = (int) (60 * getResources().getDisplayMetrics().density);
        mHeader = new ProgressBar(context);
        mHeader.setVisibility(INVISIBLE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The content must be the first child declared in the layout. The header is added after
        // this line, so it never takes index 0.
        mContent = getChildAt(0);
        int size = mHeaderHeight / 2;
        LayoutParams params = new LayoutParams(size, size, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        params.topMargin = (mHeaderHeight - size) / 2;
        // Added last, so it is drawn above the content.
        addView(mHeader, params);
        if (mContent instanceof RecyclerView) {
            ((RecyclerView) mContent).addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    // Checked on every scroll callback; mLoadingMore keeps this to one listener
                    // call per load.
                    checkLoadMore(recyclerView);
                }
            });
        }
    }

    public PtrHandler getPtrHandler() {
        return mPtrHandler;
    }

    public void setPtrHandler(PtrHandler ptrHandler) {
        mPtrHandler = ptrHandler;
    }

    /** Starts a refresh as a completed pull would. */
    public void autoRefresh() {
        // Does nothing while a refresh runs. Unlike a pull, it does not ask checkCanDoRefresh.
        if (!mRefreshing) startRefresh();
    }

    public void refreshComplete() {
        mRefreshing = false;
        setOffset(0);
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        mOnLoadMoreListener = listener;
    }

    public void setLoadMoreEnable(boolean enable) {
        mLoadMoreEnable = enable;
    }

    /** Ends a load-more; hasMore says whether the next one may start. */
    public void loadMoreComplete(boolean hasMore) {
        mLoadingMore = false;
        // With hasMore false, no further load-more starts until setLoadMoreEnable(true).
        mLoadMoreEnable = hasMore;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While refreshing, touches go straight to the children, so no new pull can start until
        // refreshComplete.
        if (mContent == null || mRefreshing) return super.dispatchTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mPulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - mDownY;
                // The move must pass the touch slop and be more vertical than horizontal, so
                // sideways swipes stay with the content.
                if (!mPulling && dy > mTouchSlop && dy > Math.abs(ev.getX() - mDownX)
                        && mPtrHandler != null && mPtrHandler.checkCanDoRefresh(this, mContent, mHeader)) {
                    // The pull takes over the gesture: the content gets a cancel instead.
                    mPulling = true;
                    // Moves the start point by the slop, so the offset grows from 0 instead of
                    // jumping by the slop at the start of the pull.
                    mDownY += mTouchSlop;
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                }
                if (mPulling) {
                    // Half the finger's distance: 300 px past the slop lowers the content 150 px.
                    // Clamped at 0, so moving back up never lifts the content above its resting
                    // place.
                    setOffset((int) Math.max(0, (ev.getY() - mDownY) / 2));
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mPulling) {
                    mPulling = false;
                    // The offset is already halved, so the finger must travel twice the header
                    // height past the slop. With a 120 px header that is 240 px.
                    if (mOffset >= mHeaderHeight) {
                        startRefresh();
                    } else {
                        setOffset(0);
                    }
                    // Consumes the release, because the content already got a cancel when the pull
                    // began.
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private void startRefresh() {
        mRefreshing = true;
        // While refreshing, the content stays lowered by exactly one header height.
        setOffset(mHeaderHeight);
        if (mPtrHandler != null) mPtrHandler.onRefreshBegin(this);
    }

    private void setOffset(int offset) {
        mOffset = offset;
        if (mContent != null) mContent.setTranslationY(offset);
        mHeader.setVisibility(offset > 0 ? VISIBLE : INVISIBLE);
    }

    private void checkLoadMore(RecyclerView recyclerView) {
        // Only one load-more runs at a time, and none starts during a refresh.
        if (!mLoadMoreEnable || mLoadingMore || mRefreshing || mOnLoadMoreListener == null) return;
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // Only LinearLayoutManager and its subclasses can trigger load-more. An empty list never
        // does.
        if (adapter == null || adapter.getItemCount() == 0 || !(layoutManager instanceof LinearLayoutManager)) return;
        if (((LinearLayoutManager) layoutManager).findLastVisibleItemPosition() == adapter.getItemCount() - 1) {
            mLoadingMore = true;
            mOnLoadMoreListener.loadMore();
        }
    }
}
