/*
 * Sets up process-wide libraries once when the application starts. onCreate runs the superclass
 * first, then hands a shared OkHttp client to OkHttpUtils, then sets up the image loader, then the
 * logger. The client keeps cookies through a persistent cookie jar and waits up to 20 seconds to
 * connect or read. The companion methods can also be called elsewhere, but each one changes the
 * global state of its library.
 */
package com.ralnenex.common

import android.content.Context

import androidx.multidex.MultiDexApplication

import com.franmontiel.persistentcookiejar.PersistentCookieJar
import com.franmontiel.persistentcookiejar.cache.SetCookieCache
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.nostra13.universalimageloader.core.assist.QueueProcessingType
import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.Logger
import com.orhanobut.logger.PrettyFormatStrategy
import com.zhy.http.okhttp.OkHttpUtils

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

open class CMApplication : MultiDexApplication() {

    override fun onCreate() {
        super.onCreate()
        // Cookies are kept through SharedPreferences on the application context, so a session
        // cookie set by one response goes out with later requests, including after the app
        // restarts.
        val okHttpClient = OkHttpClient.Builder()
                .cookieJar(PersistentCookieJar(SetCookieCache(), SharedPrefsCookiePersistor(applicationContext)))
                .connectTimeout(20000, TimeUnit.MILLISECONDS) //连接超时为20秒
                .readTimeout(20000, TimeUnit.MILLISECONDS) //读取数据超时为20秒
                .build()
        // OkHttpUtils requests made after this line go through this client, so setup sits in
        // onCreate, ahead of any screen.
        OkHttpUtils.initClient(okHttpClient)
        initImageLoader(this)
        initLogger()
    }

    companion object {

        /**
         * Read only when initLogger builds its format strategy, so changing TAG afterwards does
         * not affect an adapter that was already added.
         */
        var TAG = "LOGGER"

        fun initImageLoader(context: Context) {
            // Worker threads run at NORM_PRIORITY - 2, that is 5 - 2 = 3. LIFO order loads the
            // most recently requested image first. The memory cache keeps only one decoded size
            // per image.
            val configuration = ImageLoaderConfiguration.Builder(context)
                    .threadPriority(Thread.NORM_PRIORITY - 2)
                    .denyCacheImageMultipleSizesInMemory()
                    .diskCacheFileNameGenerator(Md5FileNameGenerator())
                    .tasksProcessingOrder(QueueProcessingType.LIFO)
                    .writeDebugLogs().build()
            ImageLoader.getInstance().init(configuration)
        }

        /**
         * 初始化Logger
         */
        fun initLogger() {
            // Each log line shows the thread and one stack frame. The frame is taken 5 frames up
            // the stack.
            val formatStrategy = PrettyFormatStrategy.newBuilder()
                    .showThreadInfo(true)
                    .methodCount(1)
                    .methodOffset(5)
                    .tag(TAG)
                    .build()
            Logger.addLogAdapter(AndroidLogAdapter(formatStrategy))
        }
    }
}
