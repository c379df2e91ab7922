/*
 * Base class for activities that take or pick one photo, compress it and upload it. takePicture
 * and fromGallery first request permissions, then launch the camera or the picker with
 * RequestCode.CAPTURE_PHOTO or SELECT_MEDIA. A subclass passes the chosen file to compressPhoto,
 * which shows a loading dialog and hands the compressed file to uploadFile. The server's url
 * reaches the subclass through onFinishUpload. onDestroy empties the image folder.
 */
package com.ralnenex.app.activity

import android.Manifest
import android.content.Intent
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.tbruyelle.rxpermissions.RxPermissions
import com.ralnenex.app.F
import com.ralnenex.app.constants.API
import com.ralnenex.app.constants.RequestCode
import com.ralnenex.app.model.MParam
import com.ralnenex.app.result.ResultUpload
import com.ralnenex.app.view.mediapicker.activity.MediaPickerActivity
import com.ralnenex.common.util.ImageTools
import com.ralnenex.common.util.L
import com.ralnenex.common.util.compressor.Compressor
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.callback.StringCallback
import java.io.File
import okhttp3.Call
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * 文件上传功能基类
 * 提供拍照、上传图片等功能
 */

abstract class UploadPhotoBaseActivity : DataLoadActivity() {

    /**
     * Set before the camera starts, so the subclass knows where the photo was written once the
     * camera returns.
     */
    protected var mCapturePhotoPath = ""

    //拍照
    protected fun takePicture() {
        RxPermissions(this).request(Manifest.permission.CAMERA).subscribe { granted: Boolean? ->
            if (granted!!) {
                // Named by the current time in milliseconds, which keeps successive captures
                // distinct.
                val file = File(F.imageFolder, System.currentTimeMillis().toString() + ".jpg")
                mCapturePhotoPath = file.absolutePath
                val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                captureIntent.putExtra(
                    MediaStore.EXTRA_OUTPUT,
                    FileProvider.getUriForFile(this, "$packageName.FileProvider", file)
                )
                startActivityForResult(captureIntent, RequestCode.CAPTURE_PHOTO)
            } else {
                showToast("相机权限授权失败，请到设置里开启权限")
            }
        }
    }

    //从相册选取
    protected fun fromGallery() {
        // RxPermissions emits true only when both storage permissions are granted.
        RxPermissions(this).request(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE).subscribe { granted: Boolean? ->
            if (granted!!) {
                val intent = Intent(this, MediaPickerActivity::class.java)
                intent.putExtra("maxSum", 1)
                intent.putExtra("type", 1)
                startActivityForResult(intent, RequestCode.SELECT_MEDIA, null)
            } else {
                showToast("手机存储权限授权失败，请到设置里开启权限")
            }
        }
    }

    //压缩照片
    protected fun compressPhoto(photo: String) {
        showLoadingDialog()
        // Compression runs on the io scheduler, and results are observed on the main thread so
        // that the dialogs can be touched. The output goes into the same image folder.
        Compressor.Builder(this)
            .setDestinationDirectoryPath(F.imageFolder)
            .build()
            .compressToFileAsObservable(File(photo))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { file ->
                    val filePath = file!!.path
                    uploadFile(filePath)
                },
                {
                        // A compression failure closes the loading dialog and shows the message;
                        // no upload is attempted.
                        throwable ->
                    dismissLoadingDialog()
                    showNewHintDialog("${throwable.message}")
                }
            )
    }

    /**
     * 上传图片功能，成功返回后，会调用onFinishUpload()函数
     * @param filePath 文件路径
     */
    protected fun uploadFile(filePath: String) {
        val url = MParam(API.UPLOAD_FILE, false).requestUrl
        val fileMaps = HashMap<String, File>()
        val uploadFile = File(filePath)
        // The single file is keyed by its path and sent under the form field "file".
        fileMaps[filePath] = uploadFile

        OkHttpUtils.post().files("file", fileMaps).url(url).build().execute(object : StringCallback() {
            override fun onError(call: Call, e: Exception?, id: Int) {
                e!!.printStackTrace()
                showNewHintDialog(e.message.toString())
                dismissLoadingDialog()
            }

            override fun onResponse(response: String?, id: Int) {
                if (response != null) {
                    L.d(response)
                    val resultUpload = fromJson(response, ResultUpload::class.java)
                    // A refused upload carries no url: its message is shown instead.
                    if (resultUpload.isSuccess) onFinishUpload(resultUpload.url) else showNewHintDialog(resultUpload.msg)

                    dismissLoadingDialog()
                }

            }
        })
    }

    //图片上传完成之后回调函数
    protected abstract fun onFinishUpload(fileUrl: String)

    override fun onDestroy() {
        // This deletes every file in the image folder, both captured and compressed, so stored
        // paths are no longer valid afterwards.
        ImageTools.deleteAllPhoto(F.imageFolder)
        super.onDestroy()
    }
}
