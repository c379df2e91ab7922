/*
 * Renders DeviceCategory choices as tappable tiles inflated from item_device_category. Each bind
 * shows the category's image through ImageLoaderUtil, along with its name. A tap passes the
 * category at that position to the listener set through setOnDeviceCategorySelectListener. Until a
 * listener is set, taps do nothing.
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
import com.ralnenex.app.model.DeviceCategory
import com.ralnenex.common.util.ImageLoaderUtil

import java.util.ArrayList

class DeviceCategoryAdapter(private var mContext: Context, private var mData: ArrayList<DeviceCategory>) : RecyclerView.Adapter<DeviceCategoryAdapter.MyHolder>() {

    private var mListener: OnDeviceCategorySelectListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val v = LayoutInflater.from(mContext).inflate(R.layout.item_device_category, parent, false)
        return MyHolder(v)
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val item = mData[position]
        holder.setContent(item)
        holder.itemView.setOnClickListener {
            if (mListener != null) {
                // Reads mData again at click time, using the position captured when the tile was
                // bound.
                mListener!!.onDeviceCategorySelect(mData[position])
            }
        }
    }

    inner class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var imgPhoto = itemView.findViewById<ImageView>(R.id.item_device_category_img_photo)
        var tvName = itemView.findViewById<TextView>(R.id.item_device_category_tv_name)
        fun setContent(item: DeviceCategory) {
            // The image is given as the category's drawable resource id, not as a URL, and
            // ImageLoaderUtil shows it in the tile.
            ImageLoaderUtil.displayFromDrawable(item.resid, imgPhoto)
            tvName.setText(item.name)
        }
    }



    /**
     * Single callback, fired when a category tile is tapped.
     */
    interface OnDeviceCategorySelectListener {
        fun onDeviceCategorySelect(deviceCategory: DeviceCategory)
    }

    public fun setOnDeviceCategorySelectListener(listener :OnDeviceCategorySelectListener) {
        mListener = listener
    }
}
