/*
 * Shows a list of BLE devices in a RecyclerView inside a dialog that only its close button
 * dismisses, not a touch outside. initView builds the list, divider and adapter, and binds the
 * adapter to one list that the dialog owns. setData later refills that same list in place and
 * resets the selection, so the adapter is never replaced. Item taps go to whatever listener the
 * caller sets through setDeviceItemClickListener.
 */
package com.ralnenex.app.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.clj.fastble.data.BleDevice;
import com.ralnenex.app.R;
import com.ralnenex.app.adapter.BleDeviceAdapter;
import com.ralnenex.common.dialog.BaseDialog;
import com.ralnenex.common.dialog.effects.EffectsType;

import java.util.ArrayList;

public class BleDeviceListDialog extends BaseDialog implements View.OnClickListener {

    private TextView mTvTitle;

    private RecyclerView mRvBleDevice;
    private BleDeviceAdapter mDeviceAdapter;
    private ArrayList<BleDevice> mDeviceList;

    public BleDeviceListDialog(Context mContext) {
        super(mContext);
    }

    @Override
    protected void initView() {
        setCanceledOnTouchOutside(false);
        mainView = findViewById(R.id.main);
        mTvTitle = findViewById(R.id.ble_device_list_tv_title);
        mRvBleDevice = findViewById(R.id.ble_device_list_rv_device);
        mRvBleDevice.setLayoutManager(new LinearLayoutManager(mContext));
        DividerItemDecoration itemDecoration = new DividerItemDecoration(mContext, DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(ContextCompat.getDrawable(mContext, R.drawable.divider_rv_divider));
        mRvBleDevice.addItemDecoration(itemDecoration);
        // The adapter keeps this exact list instance, so setData must change its contents rather
        // than assign a new list.
        mDeviceList = new ArrayList<>();
        mDeviceAdapter = new BleDeviceAdapter(mContext, mDeviceList);
        mRvBleDevice.setAdapter(mDeviceAdapter);
    }

    @Override
    protected void setListener() {
        super.setListener();
        // Ids that get this dialog as click listener; an id added here also needs a matching
        // branch in onClick to do anything.
        int[] ids = {
                R.id.ble_device_list_btn_close
        };
        for (int id : ids) {
            findViewById(id).setOnClickListener(this);
        }
    }

    public String getTitleTxt() {
        return mTvTitle.getText().toString();
    }

    public void setTitleTxt(String txt) {
        mTvTitle.setText(txt);
    }

    /**
     * Replaces the shown devices with a copy of the given ones, so later changes to the caller's
     * list do not reach the adapter. An empty list just leaves the view cleared, and a null list
     * throws NullPointerException at isEmpty. The selected position is set to -1 before redrawing
     * so an index from the old rows is not applied to the new ones.
     */
    public void setData(ArrayList<BleDevice> deviceList) {
        mDeviceList.clear();
        if (!deviceList.isEmpty()) {
            mDeviceList.addAll(deviceList);
        }
        mDeviceAdapter.setMSelectedPos(-1);
        mDeviceAdapter.notifyDataSetChanged();
    }

    /**
     * The adapter is created in initView, so this must be called after the view has been set up.
     */
    public void setDeviceItemClickListener(BleDeviceAdapter.OnBleDeviceClickListener listener) {
        mDeviceAdapter.setOnBleDeviceClickListener(listener);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ble_device_list_btn_close) {
            dismiss();
        }
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.ble_device_list_dialog;
    }

    @Override
    protected EffectsType initEffectsType() {
        return null;
    }

}
