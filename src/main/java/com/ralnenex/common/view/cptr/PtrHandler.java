package com.ralnenex.common.view.cptr;

import android.view.View;

/**
 * Decides whether a pull may start a refresh, and runs the refresh.
 */
public interface PtrHandler {

    /**
     * Asked on each qualifying move before a pull begins; false leaves the gesture to the content.
     */
    boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header);

    /** Called when a refresh starts; the owner ends it with {@link PtrFrameLayout#refreshComplete()}. */
    void onRefreshBegin(PtrFrameLayout frame);
}
