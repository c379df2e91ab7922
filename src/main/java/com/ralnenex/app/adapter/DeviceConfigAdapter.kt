/*
 * Lists Device entries for configuration, one row per device, inflated from item_device_config.
 * The adapter itself is the click listener for every row, rather than creating a lambda per row.
 * onBindViewHolder stores the row position in the item view's tag, and onClick reads it back to
 * find the device and pass it to the listener set through setOnDeviceConfigActionListener.
 */
package com.ralnenex.app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ralnenex.app.R
import com.ralnenex.app.model.Device

import java.util.ArrayList

class DeviceConfigAdapter(private var mContext: Context, private var mData: ArrayList<Device>) : RecyclerView.Adapter<DeviceConfigAdapter.MyHolder>(), View.OnClickListener {

    private var mListener: OnDeviceConfigActionListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val v = LayoutInflater.from(mContext).inflate(R.layout.item_device_config, parent, false)
        return MyHolder(v)
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val item = mData[position]
        holder.setContent(item)
        // The tag has to be set, because onClick casts it straight to Int to index mData. It is
        // rewritten on every bind, so a recycled row points at its new position.
        holder.itemView.tag = position
        holder.itemView.setOnClickListener(this)
    }

    inner class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var imgCategory = itemView.findViewById<ImageView>(R.id.item_device_config_img_category)
        var tvType = itemView.findViewById<TextView>(R.id.item_device_config_tv_type)
        var tvName = itemView.findViewById<TextView>(R.id.item_device_config_tv_name)
        fun setContent(item: Device) {
            // Every row shows the EV image and label, whatever the device's deviceType is.
            imgCategory.setImageResource(R.mipmap.img_category_ev)
            tvType.text = "EV"
            tvName.setText(item.glassName)
        }
    }

    /**
     * The handler depends on the position tag, which only views bound in onBindViewHolder carry.
     */
    override fun onClick(v: View?) {
        val position = v!!.tag as Int
        if (mListener != null) {
            mListener!!.onDeviceConfig(mData[position])
        }
    }


    interface OnDeviceConfigActionListener {
        fun onDeviceConfig(device: Device)
    }

    fun setOnDeviceConfigActionListener(listener :OnDeviceConfigActionListener) {
        mListener = listener
    }
}
