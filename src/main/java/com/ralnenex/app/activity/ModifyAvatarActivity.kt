/*
 * Lets the user replace their profile photo: it shows the current one, takes a new image from the
 * camera or from a gallery picker, crops it to a square and, on save, uploads it and sends the
 * resulting URL to the server. Camera and gallery results both go through beginCrop. Only the crop
 * result sets mCropPhotoPath, which save requires. onFinishUpload stores the URL in mFileUrl
 * before calling loadData, and initParams reads it to build the UPDATE_HEAD_PORTRAIT request. On a
 * successful response the cached user gets the new photo URL and is saved, then the screen closes.
 */
package com.ralnenex.app.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.text.TextUtils
import android.view.View
import com.meg7.widget.CustomShapeImageView
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.ralnenex.app.F
import com.ralnenex.app.R
import com.ralnenex.app.constants.API
import com.ralnenex.app.constants.RequestCode
import com.ralnenex.app.model.MParam
import com.ralnenex.app.result.Result
import com.ralnenex.common.dialog.OnHintListener
import com.ralnenex.common.util.ImageLoaderUtil
import com.ralnenex.common.util.L
import com.ralnenex.common.view.MyToast
import com.soundcloud.android.crop.Crop
import java.io.File

class ModifyAvatarActivity : UploadPhotoBaseActivity(), View.OnClickListener {

    /**
     * One option set shows the default avatar while loading, for an empty URI and on failure, so
     * both the current photo and the cropped preview fall back to it; RGB_565 drops alpha and uses
     * 2 bytes per pixel instead of the 4 of ARGB_8888.
     */
    private var options: DisplayImageOptions = DisplayImageOptions.Builder()
            .showImageOnLoading(R.mipmap.img_mine_default_avatar) // resource or drawable
            .showImageForEmptyUri(R.mipmap.img_mine_default_avatar) // resource or drawable
            .showImageOnFail(R.mipmap.img_mine_default_avatar) // resource or drawable
            .cacheInMemory(true)
            .cacheOnDisc(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build()

    private lateinit var mImgAvatar: CustomShapeImageView

    /**
     * Empty until a crop succeeds, and save refuses to start while it is empty; each later crop
     * replaces it.
     */
    private var mCropPhotoPath = ""
    /**
     * Set only in onFinishUpload and read by initParams, so it holds the URL of the last finished
     * upload.
     */
    private var mFileUrl = ""

    override fun init() {
        initView()
        setListener()
    }

    private fun initView() {
        mImgAvatar = findViewById(R.id.modify_avatar_img_avatar)
        val headPortrait = F.mUser.headPortrait
        ImageLoaderUtil.display(headPortrait, mImgAvatar, options)
    }

    private fun setListener() {
        val ids = intArrayOf(
                R.id.btn_back,
                R.id.modify_avatar_btn_select_from_gallery,
                R.id.modify_avatar_btn_capture,
                R.id.modify_avatar_ll_save)
        for (id in ids)
            findViewById<View>(id).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_back -> finish()
            R.id.modify_avatar_btn_select_from_gallery -> fromGallery()
            R.id.modify_avatar_btn_capture -> takePicture()
            R.id.modify_avatar_ll_save -> {
                // Saving before any crop has produced a path shows a hint instead of starting the
                // compress and upload.
                if (TextUtils.isEmpty(mCropPhotoPath)) {
                    showNewHintDialog("请上传头像")
                    return
                }
                compressPhoto(mCropPhotoPath)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or failed result from any of the three requests is ignored, leaving the
        // previous preview and mCropPhotoPath in place.
        if (resultCode != Activity.RESULT_OK) return
        if (requestCode == RequestCode.CAPTURE_PHOTO) {
            // The camera branch ignores data and crops the file at mCapturePhotoPath.
            val uri = Uri.fromFile(File(mCapturePhotoPath))
            beginCrop(uri)
        } else if (requestCode == RequestCode.SELECT_MEDIA) {
            addSelectPhoto(data)
        } else if (requestCode == Crop.REQUEST_CROP) { // crop result
            val output = Crop.getOutput(data)

            // A null path becomes an empty string, which save then treats as no photo chosen.
            mCropPhotoPath = output.path ?: ""

            L.d(mCropPhotoPath)
            ImageLoaderUtil.displayFromSDCard(mCropPhotoPath, mImgAvatar, options)
        }
    }

    private fun beginCrop(source: Uri) {
        // The output name ends with the current time in milliseconds, so each crop writes a new
        // file in F.imageFolder rather than overwriting an earlier one; asSquare fixes the aspect
        // ratio at 1:1.
        Crop.of(source, Uri.fromFile(File(F.imageFolder, "cropped" + System.currentTimeMillis())))
                .asSquare()
                .start(this)
    }

    private fun addSelectPhoto(intent: Intent?) {
        if (null != intent) {
            // Only a select_photo_code of 100 is acted on, and only the first entry of
            // select_photo_path is cropped; a missing or empty list does nothing.
            when (intent.getIntExtra("select_photo_code", -1)) {
                100 -> {
                    val path = intent.getStringArrayListExtra("select_photo_path")
                    if (path == null || path.isEmpty()) return
                    val uri = Uri.fromFile(File(path[0]))
                    beginCrop(uri)
                }
            }
        }
    }

    override fun onFinishUpload(fileUrl: String) {
        // Stored before loadData because initParams reads mFileUrl when building the request.
        this.mFileUrl = fileUrl
        loadData(API.UPDATE_HEAD_PORTRAIT, true)
    }

    override fun initParams(param: MParam) {
        when (param.api) {
            API.UPDATE_HEAD_PORTRAIT -> {
                param.addParam("token", F.mUser.token)
                param.addParam("url", mFileUrl)
            }
            else -> {}
        }
    }

    override fun disposeResult(api: API, response: String?) {
        // A null response shows the generic request-error toast and leaves the cached user
        // unchanged.
        if (null == response) {
            MyToast.showImgAndTextToast(this, R.mipmap.img_tip_error, R.string.request_error)
            return
        }
        when (api) {
            API.UPDATE_HEAD_PORTRAIT -> {
                val result = fromJson(response, Result::class.java)
                if (!result.isSuccess) {
                    showNewHintDialog(result.msg)
                    return
                }
                // The cached user changes only after the server reports success, and
                // updateUserInfo persists it; the hint's listener then finishes the screen.
                F.mUser.headPortrait = mFileUrl
                F.updateUserInfo()
                showNewHintDialog("头像修改成功", OnHintListener {
                    finish()
                })
            }
            else -> {}
        }
    }

    override fun getLayoutResID(): Int {
        return R.layout.activity_modify_avatar
    }
}
