package com.ralnenex.common.util

import android.widget.ImageView
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader

/**
 * 图片加载工具: shows images through Universal-Image-Loader, which CMApplication initialises.
 */
object ImageLoaderUtil {

    /** Loads a URI (e.g. an http URL) into the view. */
    fun display(uri: String?, imageView: ImageView?, options: DisplayImageOptions?) {
        // Throws IllegalStateException if ImageLoader has not been initialised yet.
        ImageLoader.getInstance().displayImage(uri, imageView, options)
    }

    /** Loads a file from local storage, given its absolute path. */
    fun displayFromSDCard(path: String, imageView: ImageView?, options: DisplayImageOptions?) {
        ImageLoader.getInstance().displayImage("file://$path", imageView, options)
    }

    /** Loads a drawable (or mipmap) resource. */
    fun displayFromDrawable(resId: Int, imageView: ImageView?) {
        ImageLoader.getInstance().displayImage("drawable://$resId", imageView)
    }
}
