package com.ralnenex.common.view.cptr;

import android.view.View;

/**
 * A handler that allows a pull only while the content is scrolled to its top.
 */
public abstract class PtrDefaultHandler implements PtrHandler {

    @Override
    public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
        // canScrollVertically(-1) is false once the content cannot scroll further up, that is, at
        // its top.
        return !content.canScrollVertically(-1);
    }
}
