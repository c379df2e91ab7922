/*
 * Draws one page of the ConvenientBanner carousel: createView makes a centre-cropped ImageView,
 * and UpdateUI loads the Banner's picUrl into it through ImageLoaderUtil. UpdateUI depends on
 * createView having run first, because until then the lateinit view is unset.
 */
package com.ralnenex.app.view

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.ralnenex.app.R
import com.ralnenex.app.model.Banner
import com.ralnenex.common.util.ImageLoaderUtil
import com.ralnenex.common.view.convenientbanner.holder.Holder

/**
 * 轮播图的一页，显示Banner的图片 picUrl
 */
class BannerImageHolderView : Holder<Banner> {

    private lateinit var mImageView: ImageView

    /**
     * The same placeholder shows while loading, for an empty URI and on failure. Images are cached
     * in memory and on disk and decoded as RGB_565, which uses 2 bytes per pixel and has no alpha.
     */
    private val options: DisplayImageOptions = DisplayImageOptions.Builder()
        .showImageOnLoading(R.mipmap.img_banner_1)
        .showImageForEmptyUri(R.mipmap.img_banner_1)
        .showImageOnFail(R.mipmap.img_banner_1)
        .cacheInMemory(true).cacheOnDisc(true)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .build()

    override fun createView(context: Context): View {
        mImageView = ImageView(context)
        mImageView.scaleType = ImageView.ScaleType.CENTER_CROP
        return mImageView
    }

    override fun UpdateUI(context: Context, position: Int, data: Banner) {
        ImageLoaderUtil.display(data.picUrl, mImageView, options)
    }
}
