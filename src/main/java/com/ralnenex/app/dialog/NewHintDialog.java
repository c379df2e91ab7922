/*
 * Single-button hint dialog with a title. Pressing the confirm button calls the optional hint
 * listener and then dismisses the dialog; touching outside does not close it.
 */
package com.ralnenex.app.dialog;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralnenex.app.R;
import com.ralnenex.common.dialog.BaseDialog;
import com.ralnenex.common.dialog.OnHintListener;
import com.ralnenex.common.dialog.effects.EffectsType;

public class NewHintDialog extends BaseDialog implements View.OnClickListener {

    /**
     * Optional; while it is null, the confirm button only dismisses the dialog.
     */
    private OnHintListener listener;

    private TextView mTvTitle;
    private Button mBtnConfirm;

    public NewHintDialog(Context context) {
        super(context);
    }

    @Override
    protected void initView() {
        setCanceledOnTouchOutside(false);
        mainView = findViewById(R.id.main);
        mTvTitle = findViewById(R.id.new_hint_tv_title);
        mBtnConfirm = findViewById(R.id.new_hint_btn_confirm);
    }

    /**
     * Needs initView to have run first, since that is where the title view is found.
     */
    public void setTitleTxt(String title) {
        mTvTitle.setText(title);
    }

    public void setOnHintListener(OnHintListener listener) {
        this.listener = listener;
    }

    @Override
    protected void setListener() {
        super.setListener();
        mBtnConfirm.setOnClickListener(this);
    }

    /**
     * Only the confirm id triggers onHint, but dismiss runs for any view passed in, so the dialog
     * closes after the listener returns.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.new_hint_btn_confirm) {
            if (listener != null) {
                listener.onHint();
            }
        }
        dismiss();
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.new_hint_dialog;
    }

    @Override
    protected EffectsType initEffectsType() {
        return null;
    }

}
