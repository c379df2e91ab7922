/*
 * Shows a list of Device entries as tappable cards, each inflated from item_children and filled in
 * by MyHolder.setContent. The adapter keeps a reference to the list it was given rather than a
 * copy, so it always reads the caller's current contents. Each bind also resizes the card from the
 * display width and sends taps to the listener registered through setOnChildrenActionListener, if
 * there is one.
 */
package com.ralnenex.app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ralnenex.app.F
import com.ralnenex.app.R
import com.ralnenex.app.model.Device

import java.util.ArrayList

class ChildrenAdapter(private var mContext: Context, private var mData: ArrayList<Device>) : RecyclerView.Adapter<ChildrenAdapter.MyHolder>() {

    /**
     * Null until setOnChildrenActionListener is called, and taps are ignored while it stays null.
     */
    private var mListener: OnChildrenActionListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val v = LayoutInflater.from(mContext).inflate(R.layout.item_children, parent, false)
        return MyHolder(v)
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val item = mData[position]
        holder.setContent(item)
        // The lambda keeps the position from this bind and looks the device up in mData again when
        // the card is tapped.
        holder.itemView.setOnClickListener {
            if (mListener != null) {
                mListener!!.onChildrenSelect(mData[position])
            }
        }

        // Two items per row, each keeping a 465:250 aspect ratio
        var width = (F.mDisplayWidth - mContext.resources.getDimensionPixelSize(R.dimen.x78)) / 2
        // Worked example: if the display width minus the x78 margin is 1000 px, width is 500 and
        // height is 500 / 465 * 250 = 268.8, which toInt truncates to 268. An odd difference loses
        // one pixel in the integer division above.
        var height = (width / (465.0) * 250.0).toInt()
        // New layout params are set on every bind, so a recycled view also gets the computed size.
        holder.itemView.layoutParams = LinearLayout.LayoutParams(width, height)

    }

    inner class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var imgDevice1 = itemView.findViewById<ImageView>(R.id.item_children_img_device_1)
        var imgDevice2 = itemView.findViewById<ImageView>(R.id.item_children_img_device_2)
        var imgDevice3 = itemView.findViewById<ImageView>(R.id.item_children_img_device_3)
        var imgGenderBg = itemView.findViewById<ImageView>(R.id.item_children_img_gender_bg)

        var tvName = itemView.findViewById<TextView>(R.id.item_children_tv_name)
        var tvVersion = itemView.findViewById<TextView>(R.id.item_children_tv_version)

        /**
         * A deviceType of 1 picks the TD image and any other value picks the EV image. The first
         * device icon is hidden when bleDress is null or empty. A sex of 0 selects the boy
         * background and any other value selects the girl background.
         */
        fun setContent(item: Device) {
            var deviceResid = if (item.deviceType == 1) R.mipmap.img_category_td else R.mipmap.img_category_ev
            imgDevice1.visibility = if (item.bleDress.isNullOrEmpty()) View.GONE else View.VISIBLE
            imgDevice1.setImageResource(deviceResid)
            var genderResid = if (item.sex == 0) R.mipmap.item_children_boy_bg else R.mipmap.item_children_girl_bg
            imgGenderBg.setImageResource(genderResid)
            tvName.text = item.glassName
        }
    }



    /**
     * Implemented by the host screen so it can react when a child card is tapped.
     */
    interface OnChildrenActionListener {
        fun onChildrenSelect(child: Device)
    }

    public fun setOnChildrenActionListener(listener: OnChildrenActionListener) {
        mListener = listener
    }
}
