package com.ralnenex.common.view.cptr.loadmore;

/**
 * Called when the list is scrolled to its last item while load-more is enabled.
 */
public interface OnLoadMoreListener {
    /**
     * Called once per load; the owner ends it with PtrFrameLayout.loadMoreComplete.
     */
    void loadMore();
}
