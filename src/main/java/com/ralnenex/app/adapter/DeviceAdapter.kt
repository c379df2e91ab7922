/*
 * Lists Device entries as rows inflated from item_device, each with a content area and an unbind
 * button. onBindViewHolder fills the row through MyHolder.setContent and wires both clicks to the
 * one OnDeviceActionListener set by setOnDeviceActionListener. The device is looked up again by
 * its bound position when the click happens, so the list passed in stays the source of what each
 * row refers to.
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

class DeviceAdapter(private var mContext: Context, private var mData: ArrayList<Device>) : RecyclerView.Adapter<DeviceAdapter.MyHolder>() {

    private var mListener: OnDeviceActionListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val v = LayoutInflater.from(mContext).inflate(R.layout.item_device, parent, false)
        return MyHolder(v)
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val item = mData[position]
        holder.setContent(item)
        // A tap on the content area selects the device. The unbind button is a separate click
        // target, handled below.
        holder.rlContent.setOnClickListener {
            if (mListener != null) {
                mListener!!.onDeviceSelect(mData[position])
            }
        }
        holder.btnUnbind.setOnClickListener {
            // The listener is dereferenced directly here, so one has to be registered before the
            // unbind button is tapped.
            mListener!!.onDeviceUnbind(mData[position])
        }
    }

    inner class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var rlContent = itemView.findViewById<View>(R.id.item_device_rl_content)
        var imgPhoto = itemView.findViewById<ImageView>(R.id.item_device_img_photo)
        var tvType = itemView.findViewById<TextView>(R.id.item_device_tv_type)
        var tvName = itemView.findViewById<TextView>(R.id.item_device_tv_name)
        var btnUnbind = itemView.findViewById<ImageView>(R.id.item_device_btn_unbind)
        fun setContent(item: Device) {
            // A deviceType of 1 maps to the TD image and label, and every other value maps to EV.
            val resid = if (item.deviceType == 1) R.mipmap.img_category_td else R.mipmap.img_category_ev
            imgPhoto.setImageResource(resid)
            tvType.text = if (item.deviceType == 1) "TD" else "EV"
            tvName.text = item.glassName
        }
    }


    /**
     * Callbacks for the two row actions: selecting a device and unbinding it.
     */
    interface OnDeviceActionListener {
        fun onDeviceSelect(device: Device)
        fun onDeviceUnbind(device: Device)
    }

    fun setOnDeviceActionListener(listener :OnDeviceActionListener) {
        mListener = listener
    }
}
