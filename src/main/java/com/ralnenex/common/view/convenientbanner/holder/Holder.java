package com.ralnenex.common.view.convenientbanner.holder;

import android.content.Context;
import android.view.View;

/**
 * One banner page: creates its view, then shows the item at a position in it.
 */
public interface Holder<T> {
    View createView(Context context);

    /**
     * Called once per page, right after createView, with that page's index and item.
     */
    void UpdateUI(Context context, int position, T data);
}
