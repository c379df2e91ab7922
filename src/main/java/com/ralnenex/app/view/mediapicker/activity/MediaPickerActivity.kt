package com.ralnenex.app.view.mediapicker.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.ralnenex.app.F
import com.ralnenex.app.constants.Key
import java.io.File

/**
 * 从相册选取一张图片：打开系统图片选择，把选中的图片复制到 F.imageFolder，
 * 返回 select_photo_code = 100 和 select_photo_path（文件路径列表）；取消时返回 RESULT_CANCELED
 */
class MediaPickerActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After a recreation the gallery is already open and its result still comes back here.
        if (savedInstanceState == null) {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.type = "image/*"
            startActivityForResult(intent, REQUEST_PICK)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results for any other request code are ignored.
        if (requestCode != REQUEST_PICK) return
        val uri = data?.data
        var path: String? = null
        if (resultCode == RESULT_OK && uri != null) {
            try {
                // The millisecond timestamp keeps each copy's name distinct; the file has no
                // extension.
                val file = File(F.imageFolder, "picked" + System.currentTimeMillis())
                // A null stream throws at !! and is caught below like any read or write error,
                // which leaves path null.
                contentResolver.openInputStream(uri)!!.use { input ->
                    file.outputStream().use { input.copyTo(it) }
                }
                path = file.absolutePath
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Backing out of the picker and a failed copy give the caller the same cancelled result.
        if (path == null) {
            setResult(RESULT_CANCELED)
        } else {
            val result = Intent()
            result.putExtra(Key.SELECT_PHOTO_CODE, SELECT_PHOTO_OK)
            result.putStringArrayListExtra(Key.SELECT_PHOTO_PATH, arrayListOf(path))
            setResult(RESULT_OK, result)
        }
        finish()
    }

    companion object {
        private const val REQUEST_PICK = 1
        private const val SELECT_PHOTO_OK = 100
    }
}
