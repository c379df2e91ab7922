/*
 * Wraps a SeekBar whose range is fixed at 0..100 and installs its own OnSeekBarChangeListener,
 * which forwards each change and each touch to the single OnSeekChangeListener set by
 * setOnSeekChangeListener. Calling setOnSeekBarChangeListener on this view would replace that
 * internal listener and stop the forwarding.
 */
package com.ralnenex.app.view.indicatorseekbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * 灵敏度滑动条: a 0-100 SeekBar that reports its changes to an {@link OnSeekChangeListener}.
 */
public class IndicatorSeekBar extends SeekBar {

    private OnSeekChangeListener mListener;

    public IndicatorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Runs after the super constructor has read the XML attributes, so any max set in the
        // layout is overridden with 100.
        setMax(100);
        super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (mListener == null) return;
                // A new SeekParams is built for each change, so a listener may keep the one it
                // receives.
                SeekParams params = new SeekParams();
                params.progress = progress;
                params.fromUser = fromUser;
                mListener.onSeeking(params);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Passes this view, typed as IndicatorSeekBar, rather than the plain SeekBar
                // argument.
                if (mListener != null) mListener.onStartTrackingTouch(IndicatorSeekBar.this);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mListener != null) mListener.onStopTrackingTouch(IndicatorSeekBar.this);
            }
        });
    }

    /** listener may be null to stop reporting. */
    public void setOnSeekChangeListener(OnSeekChangeListener listener) {
        mListener = listener;
    }

    public void setProgress(float progress) {
        // Math.round rounds halves up, so 42.5 becomes 43 and 42.4 becomes 42.
        setProgress(Math.round(progress));
    }
}
