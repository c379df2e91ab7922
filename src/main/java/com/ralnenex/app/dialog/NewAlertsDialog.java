/*
 * Two-button confirmation dialog with a message. The caller sets the texts either as strings or as
 * resource ids and can supply one listener. Either button is reported to that listener, if one is
 * set, as a left or right click, and the dialog then dismisses itself in both cases. Touching
 * outside does not close it.
 */
package com.ralnenex.app.dialog;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralnenex.app.R;
import com.ralnenex.common.dialog.BaseDialog;
import com.ralnenex.common.dialog.OnNewClickListener;
import com.ralnenex.common.dialog.effects.EffectsType;

public class NewAlertsDialog extends BaseDialog implements View.OnClickListener {

    /**
     * Optional; while it is null, the buttons only dismiss the dialog.
     */
    private OnNewClickListener listener;

    private TextView mTvMessage;
    private Button mLeftBtn;
    private Button mRightBtn;

    public NewAlertsDialog(Context context) {
        super(context);
    }

    @Override
    protected void initView() {
        setCanceledOnTouchOutside(false);
        mainView = findViewById(R.id.main);
        mTvMessage = findViewById(R.id.new_alerts_tv_message);
        // The "no" button acts as the left button and "yes" as the right one; onClick maps them to
        // onLeftClick and onRightClick.
        mLeftBtn = findViewById(R.id.new_alerts_btn_no);
        mRightBtn = findViewById(R.id.new_alerts_btn_yes);
    }

    @Override
    protected void setListener() {
        super.setListener();
        mLeftBtn.setOnClickListener(this);
        mRightBtn.setOnClickListener(this);
    }

    public void setMessage(CharSequence message) {
        mTvMessage.setText(message);
    }

    /**
     * The int overloads treat the value as a string resource id, not as a number to display.
     */
    public void setMessage(int msgResId) {
        mTvMessage.setText(msgResId);
    }

    public void setLeftButton(CharSequence text) {
        mLeftBtn.setText(text);
    }

    public void setLeftButton(int textId) {
        mLeftBtn.setText(textId);
    }

    public void setRightButton(CharSequence text) {
        mRightBtn.setText(text);
    }

    public void setRightButton(int textId) {
        mRightBtn.setText(textId);
    }

    public void setOnNewClickListener(OnNewClickListener listener) {
        this.listener = listener;
    }

    /**
     * The listener runs before dismiss, so it is called while the dialog is still showing. dismiss
     * also runs for any id that no case matches.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.new_alerts_btn_no:
                if (listener != null) {
                    listener.onLeftClick();
                }
                break;
            case R.id.new_alerts_btn_yes:
                if (listener != null) {
                    listener.onRightClick();
                }
                break;
        }
        dismiss();
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.new_alerts_dialog;
    }

    @Override
    protected EffectsType initEffectsType() {
        return null;
    }

}
