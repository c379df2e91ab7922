/*
 * Loading dialog with a fixed layout and its own theme; the back key can cancel it, but a touch
 * outside cannot.
 */
package com.ralnenex.app.dialog;

import android.content.Context;

import com.ralnenex.app.R;
import com.ralnenex.common.dialog.BaseDialog;
import com.ralnenex.common.dialog.effects.EffectsType;

public class CmdLoadingDialog extends BaseDialog {

    /**
     * Uses the DialogTheme_ style, not the DialogTheme used by LoadingDialog.
     */
    public CmdLoadingDialog(Context mContext) {
        super(mContext, R.style.DialogTheme_);
    }

    @Override
    protected void initView() {
        setCancelable(true);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.cmd_loading_dialog;
    }

    @Override
    protected EffectsType initEffectsType() {
        return null;
    }

}
