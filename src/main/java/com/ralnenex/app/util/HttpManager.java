package com.ralnenex.app.util;

import java.io.File;

/**
 * 版本更新用到的网络请求接口
 */
public interface HttpManager {

    /**
     * 下载文件的回调，都在主线程调用
     */
    interface FileCallback {

        /**
         * Called once, before any progress update.
         */
        void onBefore();

        /**
         * @param progress 已下载的比例 0..1
         * @param total    文件总字节数
         */
        void onProgress(float progress, long total);

        void onError(String error);

        /**
         * file is the completed download.
         */
        void onResponse(File file);
    }
}
