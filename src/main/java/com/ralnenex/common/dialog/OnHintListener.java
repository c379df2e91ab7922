package com.ralnenex.common.dialog;

/**
 * Called when a one-button hint dialog is confirmed.
 */
public interface OnHintListener {
    /**
     * Called when the dialog's only button is pressed.
     */
    void onHint();
}
