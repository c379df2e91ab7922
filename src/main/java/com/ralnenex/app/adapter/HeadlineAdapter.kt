/*
 * Displays a list of Headline items as RecyclerView rows, each showing a picture plus a title and
 * summary. The adapter inflates an item_headline row for each holder, and onBindViewHolder passes
 * the item at that position to the holder's setContent. The picture is loaded through
 * ImageLoaderUtil using one DisplayImageOptions set that the adapter builds once and every holder
 * shares.
 */
package com.ralnenex.app.adapter

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.makeramen.roundedimageview.RoundedImageView
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.ralnenex.app.R
import com.ralnenex.app.model.Headline
import com.ralnenex.common.util.ImageLoaderUtil

class HeadlineAdapter(private val mContext: Context, private val mData:ArrayList<Headline>):RecyclerView.Adapter<HeadlineAdapter.MyHolder>() {

    /**
     * One placeholder covers the loading, empty-URL and failure cases, and RGB_565 stores two
     * bytes per pixel instead of the four of ARGB_8888, halving bitmap memory at the cost of
     * alpha.
     */
    private var options: DisplayImageOptions = DisplayImageOptions.Builder()
        .showImageOnLoading(R.mipmap.img_banner_1)
        .showImageForEmptyUri(R.mipmap.img_banner_1)
        .showImageOnFail(R.mipmap.img_banner_1)
        .cacheInMemory(true).cacheOnDisc(true)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .build()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        return MyHolder(LayoutInflater.from(mContext).inflate(R.layout.item_headline, parent, false))
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {

        holder.setContent(mData[position])
    }

    /**
     * Declared inner so setContent can reach the adapter's shared options.
     */
    inner class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var imgPhoto: RoundedImageView = itemView.findViewById(R.id.item_headline_img_photo)
        var tvTitle: TextView = itemView.findViewById(R.id.item_headline_tv_title)
        var tvSummary: TextView = itemView.findViewById(R.id.item_headline_tv_summary)

        fun setContent(item: Headline) {
            ImageLoaderUtil.display(item.picUrl,imgPhoto,options)
            tvTitle.text = item.title
            tvSummary.text = item.subContent
        }
    }
}
