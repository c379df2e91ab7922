/*
 * Downloads a URL to a local file on a new plain Thread with its own OkHttpClient, and relays each
 * stage to the caller's FileCallback through a Handler on the main looper: onBefore first, then
 * onProgress after each buffer is written, and finally onResponse with the file or onError with a
 * message. The Handler is the only state the downloads share.
 */
package com.ralnenex.app.util

import android.os.Handler
import android.os.Looper
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * 版本更新的文件下载，在后台线程下载，回调都在主线程
 */
class UpdateAppHttpUtil {

    private val mHandler = Handler(Looper.getMainLooper())

    /**
     * 下载url到path/fileName
     */
    fun download(url: String, path: String, fileName: String, callback: HttpManager.FileCallback) {
        // Posted before the thread starts, so it reaches the main queue ahead of every progress or
        // result post from that thread.
        mHandler.post { callback.onBefore() }
        Thread {
            try {
                val request = Request.Builder().url(url).build()
                OkHttpClient().newCall(request).execute().use { response ->
                    val body = response.body()
                    // A non-2xx response or a missing body becomes an exception, so the catch
                    // below reports it, for example as "HTTP 404".
                    if (!response.isSuccessful || body == null) throw IOException("HTTP " + response.code())
                    val total = body.contentLength()
                    val file = File(path, fileName)
                    body.byteStream().use { input ->
                        FileOutputStream(file).use { output ->
                            val buffer = ByteArray(8192)
                            var sum = 0L
                            var len = input.read(buffer)
                            while (len != -1) {
                                output.write(buffer, 0, len)
                                sum += len
                                // An unknown length (-1) reports 0 until the download completes.
                                val progress = if (total > 0) sum.toFloat() / total else 0f
                                // Posts once per buffer, and each lambda captures its own progress
                                // value.
                                mHandler.post { callback.onProgress(progress, total) }
                                len = input.read(buffer)
                            }
                        }
                    }
                    // Runs after the use blocks have closed the output stream, so the file is
                    // complete when onResponse sees it.
                    mHandler.post { callback.onResponse(file) }
                }
            } catch (e: Exception) {
                // Any failure, including opening or writing the file, ends in onError; when the
                // exception has no message, its toString is used.
                mHandler.post { callback.onError(e.message ?: e.toString()) }
            }
        }.start()
    }
}
