/*
 * Dialog that shows a fixed search layout, cannot be closed by touching outside, and dismisses
 * whenever its onClick is called.
 */
package com.ralnenex.app.dialog;

import android.content.Context;
import android.view.View;

import com.ralnenex.app.R;
import com.ralnenex.common.dialog.BaseDialog;
import com.ralnenex.common.dialog.effects.EffectsType;

public class BleSearchDialog extends BaseDialog implements View.OnClickListener {

    public BleSearchDialog(Context mContext) {
        super(mContext);
    }

    @Override
    protected void initView() {
        setCanceledOnTouchOutside(false);
        mainView = findViewById(R.id.main);
    }

    @Override
    protected void setListener() {
        super.setListener();
    }

    /**
     * Dismisses for any view passed in, without checking its id.
     */
    @Override
    public void onClick(View v) {
        dismiss();
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.ble_search_dialog;
    }

    @Override
    protected EffectsType initEffectsType() {
        return null;
    }

}
