package com.ralnenex.app.view.indicatorseekbar;

/**
 * The state passed to {@link OnSeekChangeListener#onSeeking}.
 */
public class SeekParams {
    /**
     * Always in 0..100, the bar's range.
     */
    public int progress;
    /** False when the change came from setProgress. */
    public boolean fromUser;
}
