package com.ralnenex.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.ralnenex.common.dialog.effects.EffectsType;

/**
 * 对话框基类. The constructor sets the content view from getLayoutResID(), then calls initView()
 * and setListener(), so a subclass can fill its views before show().
 */
public abstract class BaseDialog extends Dialog {

    /** The dialog's root view, set by subclasses in initView(). */
    protected View mainView;
    protected Context mContext;

    public BaseDialog(Context context) {
        super(context);
        init(context);
    }

    public BaseDialog(Context context, int theme) {
        super(context, theme);
        init(context);
    }

    /**
     * This runs inside the constructor, so overridden initView and setListener run before the
     * subclass's field initialisers and constructor body. Subclass fields are not set yet.
     */
    private void init(Context context) {
        mContext = context;
        // Must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getLayoutResID());
        initView();
        setListener();
    }

    protected abstract int getLayoutResID();

    protected abstract void initView();

    /** The show animation; EffectsType has no values yet, so every dialog returns null. */
    protected abstract EffectsType initEffectsType();

    /**
     * An optional hook that does nothing by default.
     */
    protected void setListener() {
    }
}
