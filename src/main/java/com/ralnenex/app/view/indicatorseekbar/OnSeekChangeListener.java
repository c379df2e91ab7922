package com.ralnenex.app.view.indicatorseekbar;

/**
 * Progress changes and touches of an {@link IndicatorSeekBar}.
 */
public interface OnSeekChangeListener {
    /**
     * Called for every progress change, whether from touch or from setProgress.
     */
    void onSeeking(SeekParams seekParams);

    void onStartTrackingTouch(IndicatorSeekBar seekBar);

    void onStopTrackingTouch(IndicatorSeekBar seekBar);
}
