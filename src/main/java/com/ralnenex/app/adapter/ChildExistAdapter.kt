/*
 * Shows existing Device entries by glassName as a single-choice list with a checkbox icon per row.
 * Selection lives only in mSelectedPos. A tap tells the listener which Device was picked, then
 * marks that row and rebinds every row, so after a tap exactly one box shows checked.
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

class ChildExistAdapter(private val mContext: Context, private var mData: ArrayList<Device>) : RecyclerView.Adapter<ChildExistAdapter.MyHolder>() {

    /**
     * -1 means no row is checked yet, so every box starts unchecked. Because the field is private,
     * only a tap can change it.
     */
    private var mSelectedPos = -1

    private var mListener: OnChildExistActionListener? = null

    fun setOnChildExistActionListener(listener: OnChildExistActionListener) {
        this.mListener = listener
    }

    interface OnChildExistActionListener {
        fun onChildExistSelect(child: Device)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val view = LayoutInflater.from(mContext).inflate(R.layout.item_child_exist, parent, false)
        return MyHolder(view)
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val item = mData.get(position)
        holder.setContent(item)
        // Both icon states are set on each bind, because recycled holders would otherwise keep a
        // stale checked icon.
        holder.imgSelect.setImageResource(if (position == mSelectedPos) R.mipmap.ic_cb_checked else R.mipmap.ic_cb_normal)
        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (mListener != null) {
                    mListener!!.onChildExistSelect(mData.get(position))
                }
                // The listener is told before the selection moves. notifyDataSetChanged then
                // rebinds all rows and unchecks the previous one; for example, mSelectedPos goes
                // from 1 to 3 after a tap on row 3.
                mSelectedPos = position
                notifyDataSetChanged()
            }
        })
    }

    inner class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvName: TextView
        var imgSelect: ImageView

        init {
            tvName = itemView.findViewById<View>(R.id.item_child_exist_tv_name) as TextView
            imgSelect = itemView.findViewById<View>(R.id.item_child_exist_img_select) as ImageView
        }

        fun setContent(item: Device) {
            tvName.text = item.glassName
        }
    }
}
