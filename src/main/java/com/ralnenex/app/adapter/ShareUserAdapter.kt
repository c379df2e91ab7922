/*
 * Lists the users a share is granted to, showing each name next to an unbind button, and hands the
 * tapped user to an OnShareUserActionListener. Binding stores the row position in the button's
 * tag. onClick reads that position back and looks up the matching ShareUser in mData at click
 * time, so the list must still hold that user at that index. A listener is registered through
 * setOnFamilyUserActionListener.
 */
package com.ralnenex.app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.meg7.widget.CustomShapeImageView
import com.ralnenex.app.R
import com.ralnenex.app.model.ShareUser

class ShareUserAdapter(private val mContext: Context, private val mData: List<ShareUser>) : RecyclerView.Adapter<ShareUserAdapter.MyHolder>(), View.OnClickListener {

    private var mListener: OnShareUserActionListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        return MyHolder(LayoutInflater.from(mContext).inflate(R.layout.item_share_user, parent, false))
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        holder.setContent(mData[position])
        // The views are declared nullable, so if the layout lacks an id, the tag and listener are
        // skipped instead of throwing.
        holder.btnUnbind?.tag = position
        holder.btnUnbind?.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        val position = v!!.tag as Int
        when (v.id) {
            R.id.item_share_user_btn_unbind -> mListener?.onShareUserUnbind(mData[position])
        }
    }

    inner class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var imgAvatar: CustomShapeImageView? = itemView.findViewById(R.id.item_share_user_img_avatar)
        var tvName: TextView? = itemView.findViewById(R.id.item_share_user_tv_name)
        var btnUnbind: ImageView? = itemView.findViewById(R.id.item_share_user_btn_unbind)

        fun setContent(item: ShareUser) {
            tvName?.text = item.userName
        }
    }

    /**
     * Only one listener is kept, and each call replaces the previous one.
     */
    fun setOnFamilyUserActionListener(listener: OnShareUserActionListener) {
        mListener = listener
    }

    interface OnShareUserActionListener {

        fun onShareUserUnbind(user: ShareUser)

    }

}
