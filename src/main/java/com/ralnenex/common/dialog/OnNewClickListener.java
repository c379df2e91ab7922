package com.ralnenex.common.dialog;

/**
 * The two buttons of a confirmation dialog.
 */
public interface OnNewClickListener {
    /**
     * Left and right name the buttons by their position in the dialog.
     */
    void onLeftClick();

    void onRightClick();
}
