/*
 * Lists scanned BLE devices in a RecyclerView and tracks one highlighted row. Each bind paints the
 * row according to mSelectedPos. A tap reports the device to the registered listener, then moves
 * the selection and rebinds the whole list so the old row loses its highlight.
 */
package com.ralnenex.app.adapter

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.clj.fastble.data.BleDevice
import com.ralnenex.app.R

import java.util.ArrayList

class BleDeviceAdapter(private val mContext: Context, private var mDeviceList: ArrayList<BleDevice>) : RecyclerView.Adapter<BleDeviceAdapter.MyHolder>() {

    /**
     * Index of the highlighted row. -1 means none, so no row matches on first display.
     */
    var mSelectedPos = -1

    private var mListener: OnBleDeviceClickListener? = null

    fun setOnBleDeviceClickListener(listener: OnBleDeviceClickListener) {
        this.mListener = listener
    }

    interface OnBleDeviceClickListener {
        fun onBleDeviceClick(device: BleDevice)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val view = LayoutInflater.from(mContext).inflate(R.layout.item_ble_device, parent, false)
        return MyHolder(view)
    }

    override fun getItemCount(): Int {
        return mDeviceList.size
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val item = mDeviceList.get(position)
        holder.setContent(item)
        // Both the selected and unselected colours and icon are set on every bind, because
        // recycled holders would otherwise keep the look of the row they last showed.
        holder.itemView.setBackgroundColor(Color.parseColor(if (mSelectedPos == position) "#E6E6E6" else "#FFFFFF"))
        holder.tvName.setTextColor(Color.parseColor(if (mSelectedPos == position) "#636363" else "#B9B9B9"))
        holder.imgBle.setImageResource(if (mSelectedPos == position) R.mipmap.img_ble_selected else R.mipmap.img_ble_normal)
        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (null != mListener) {
                    mListener!!.onBleDeviceClick(mDeviceList.get(position))
                }
                // Example: with row 0 selected, tapping row 2 passes device 2 to the listener and
                // sets mSelectedPos to 2. The full rebind then repaints row 0 as unselected.
                // position is the value captured when this row was bound.
                mSelectedPos = position
                notifyDataSetChanged()
            }
        })
    }

    inner class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvName: TextView
        var imgBle: ImageView

        init {
            tvName = itemView.findViewById<View>(R.id.item_ble_device_tv_name) as TextView
            imgBle = itemView.findViewById<View>(R.id.item_ble_device_img_ble) as ImageView
        }

        fun setContent(item: BleDevice) {
            // A device with a null or empty name shows "---".
            tvName.setText(if (TextUtils.isEmpty(item.device.name)) "---" else item.device.name)
        }
    }
}
