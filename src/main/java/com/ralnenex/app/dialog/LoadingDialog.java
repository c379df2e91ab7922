/*
 * Loading dialog that shows a hint text and an optional percentage with a progress bar.
 * setProgress writes both progress views and switches their visibility at certain values.
 * setProgressVisibility can also be called directly to show or hide them.
 */
package com.ralnenex.app.dialog;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralnenex.app.R;
import com.ralnenex.common.dialog.BaseDialog;
import com.ralnenex.common.dialog.effects.EffectsType;

public class LoadingDialog extends BaseDialog {

    private TextView mTvTxt;
    private TextView mTvProgress;
    private ProgressBar mPbProgress;

    /**
     * The setters use these fields without null checks, so they rely on these lookups finding the
     * views in the loading layout.
     */
    public LoadingDialog(Context mContext) {
        super(mContext, R.style.DialogTheme);
        mTvTxt = findViewById(R.id.loading_tv_text);
        mTvProgress = findViewById(R.id.loading_tv_progress);
        mPbProgress = findViewById(R.id.loading_pb_progress);
    }

    public void setHintTxt(String txt) {
        mTvTxt.setText(txt);
    }

    /**
     * Example: setProgress(0) writes "0%", sets the bar to 0 and shows both views. setProgress(45)
     * writes "45%" and leaves visibility as it was. setProgress(108) hides both views.
     */
    public void setProgress(int progress) {
        mTvProgress.setText(progress + "%");
        mPbProgress.setProgress(progress);
        if (progress == 0) {
            setProgressVisibility(true);
        } else if (progress == 108) {
            setProgressVisibility(false);
        }
    }

    public void setProgressVisibility(boolean show) {
        mTvProgress.setVisibility(show ? View.VISIBLE : View.GONE);
        mPbProgress.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void initView() {
        setCancelable(true);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.loading_dialog;
    }

    @Override
    protected EffectsType initEffectsType() {
        return null;
    }

}
