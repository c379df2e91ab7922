package com.ralnenex.common.view.cptr;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The pull-to-refresh layout the screens declare; its header is the spinner of {@link PtrFrameLayout}.
 */
public class PtrClassicFrameLayout extends PtrFrameLayout {

    /**
     * Adds nothing to the base layout; the header and the pull handling are inherited.
     */
    public PtrClassicFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
