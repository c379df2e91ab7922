/*
 * Downloads an update APK in a service that is both started and bound, and reports progress to a
 * caller callback and to one system notification. Clients call bindService, which starts and binds
 * the service and sets the static isRunning flag, then use DownloadBinder to start a download into
 * a directory. The HTTP helper drives FileDownloadCallBack through onBefore, onProgress and then
 * onError or onResponse. These update a shared builder and a single notification id, and at the
 * end either post a tap-to-install notification or install at once, depending on foreground state
 * and the callback's answers. Errors and completion stop the service and clear isRunning.
 */
package com.ralnenex.app.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.ralnenex.app.R;
import com.ralnenex.app.util.AppUpdateUtils;
import com.ralnenex.app.util.HttpManager;
import com.ralnenex.app.util.UpdateAppHttpUtil;

import java.io.File;

/**
 * <pre>
 *     desc   : 文件下载服务
 * </pre>
 */
public class DownloadService extends Service {

    /**
     * 通知ID
     */
    private static final int NOTIFY_ID = 0;

    /**
     * Static, so it is shared by every caller in the process. It is set true when binding is
     * requested and false on unbind or when the service stops itself.
     */
    public static boolean isRunning = false;

    /**
     * One binder instance, handed to every client from onBind.
     */
    private DownloadBinder binder = new DownloadBinder();

    private NotificationManager mNotificationManager;
    /**
     * Shared by setUpNotification, stop and the progress and finish handlers, so every update
     * changes the same notification. It stays null until a download begins or stop runs.
     */
    private NotificationCompat.Builder mBuilder;

    public static void bindService(Context context, ServiceConnection conn) {
        Intent intent = new Intent(context, DownloadService.class);
        // Starting the service before binding keeps it alive after clients unbind, until close
        // calls stopSelf.
        context.startService(intent);
        context.bindService(intent, conn, Context.BIND_AUTO_CREATE);
        // Set right away, before the connection reports that the service is actually bound.
        isRunning = true;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        isRunning = false;
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Every notification call below dereferences this manager, so those calls must happen
        // before the service is destroyed.
        mNotificationManager = null;
        super.onDestroy();
    }

    /**
     * 开始升级
     */
    private void setUpNotification() {

        mBuilder = new NotificationCompat.Builder(this);
        // Ongoing keeps this notification from being swiped away. Later updates reuse this
        // builder, so these settings carry over unless flags are overwritten.
        mBuilder.setContentTitle("开始下载")
                .setContentText("正在连接服务器")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(AppUpdateUtils.drawableToBitmap(AppUpdateUtils.getAppIcon(this)))
                .setOngoing(true)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis());

        mNotificationManager.notify(NOTIFY_ID, mBuilder.build());
    }

    /**
     * 升级回调
     */
    public interface DownloadCallback {

        void onStart();

        /**
         * 下载进度
         */
        void onProgress(float progress, long total);

        /**
         * 设置最大值
         */
        void setMax(long total);

        /**
         * 下载完了
         *
         * @return true  否需要自动安装
         */
        boolean onFinish(File file);

        /**
         * 如果应用在前台是否需要自动安装
         */
        boolean onInstallAppAndAppOnForeground(File file);

        /**
         * Error
         */
        void onError(String msg);
    }

    public class DownloadBinder extends Binder {

        /**
         * path is a directory; the downloaded file is always named update.apk inside it.
         */
        public void start(String downloadUrl, final String path, DownloadCallback callback) {
            startDownload(downloadUrl, path, callback);
        }

        public void stop(String content) {
            DownloadService.this.stop(content);
        }
    }

    private void close() {
        stopSelf();
        isRunning = false;
    }

    private void startDownload(String downloadUrl, String path, DownloadCallback callback) {
        // An empty or null URL posts an error notification and stops the service without calling
        // the callback.
        if (TextUtils.isEmpty(downloadUrl)) {
            stop("下载路径错误");
            return;
        }
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        new UpdateAppHttpUtil().download(downloadUrl, path, "update.apk", new FileDownloadCallBack(callback));
    }


    /**
     * The builder is created here if missing, because stop can run before any download has built
     * one. If a download already started, its earlier settings such as the large icon carry over.
     */
    private void stop(String content) {
        if (mBuilder == null) {
            mBuilder = new NotificationCompat.Builder(this);
        }
        mBuilder.setContentTitle(getResources().getString(R.string.app_name))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentText(content);
        Notification notification = mBuilder.build();
        // Assigning flags replaces all flags set by build, including ongoing, so only auto-cancel
        // remains and the user can clear the message.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        mNotificationManager.notify(NOTIFY_ID, notification);
        close();
    }

    class FileDownloadCallBack implements HttpManager.FileCallback {

        private final DownloadCallback mCallBack;
        /**
         * Last whole percent that was reported; updates are skipped while the rounded percent
         * stays the same.
         */
        int oldRate = 0;

        public FileDownloadCallBack(DownloadCallback mCallBack) {
            this.mCallBack = mCallBack;
        }

        @Override
        public void onBefore() {
            setUpNotification();
            if (mCallBack != null) {
                mCallBack.onStart();
            }
        }

        @Override
        public void onProgress(float progress, final long total) {
            // Example: progress 0.4249 gives 42 and 0.4251 gives 43, so a chunk that leaves the
            // value at 42 sends nothing. An initial 0.0 equals the starting oldRate of 0 and is
            // skipped too.
            int rate = Math.round(progress * 100);
            if (oldRate != rate) {
                if (mCallBack != null) {
                    mCallBack.setMax(total);
                    mCallBack.onProgress(progress, total);
                }
                if (mBuilder != null) {
                    mBuilder.setContentTitle("正在下载：" + getResources().getString(R.string.app_name))
                            .setContentText(rate + "%")
                            .setProgress(100, rate, false)
                            .setWhen(System.currentTimeMillis());
                    Notification notification = mBuilder.build();
                    // Only-alert-once stops sound or vibration from repeating on each update.
                    // Because the assignment drops the ongoing flag, the user can clear the
                    // notification during the download.
                    notification.flags = Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_AUTO_CANCEL;
                    mNotificationManager.notify(NOTIFY_ID, notification);
                }
            }
            oldRate = rate;
        }

        @Override
        public void onError(String msg) {
            Toast.makeText(DownloadService.this, "更新新版本出错，" + msg, Toast.LENGTH_SHORT).show();
            if (mCallBack != null) {
                mCallBack.onError(msg);
            }
            // Cancelling and stopping are wrapped so that an exception from them, for example
            // after onDestroy has cleared the manager, is printed instead of thrown into the HTTP
            // helper.
            try {
                //清除通知
                mNotificationManager.cancel(NOTIFY_ID);
                close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onResponse(File response) {
            // If there is no callback, or onFinish returns true, the service handles installation;
            // if onFinish returns false, the service only stops.
            if (mCallBack == null || mCallBack.onFinish(response)) {
                try {
                    // In the background with a builder, the service posts a notification whose tap
                    // opens the install intent. Otherwise it removes the notification and installs
                    // at once, unless onInstallAppAndAppOnForeground returns true to say the
                    // caller handles it.
                    if (!AppUpdateUtils.isAppOnForeground(DownloadService.this) && mBuilder != null) {
                        Intent installAppIntent = AppUpdateUtils.getInstallAppIntent(DownloadService.this, response);
                        PendingIntent pendingIntent = PendingIntent.getActivity(DownloadService.this, 0, installAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        mBuilder.setContentIntent(pendingIntent)
                                .setContentTitle(DownloadService.this.getResources().getString(R.string.app_name))
                                .setContentText("下载完成，请点击安装")
                                .setProgress(0, 0, false)
                                .setDefaults(Notification.DEFAULT_ALL);
                        Notification notification = mBuilder.build();
                        // Leaves only auto-cancel, so tapping the notification to install also
                        // removes it.
                        notification.flags = Notification.FLAG_AUTO_CANCEL;
                        mNotificationManager.notify(NOTIFY_ID, notification);
                    } else {
                        mNotificationManager.cancel(NOTIFY_ID);
                        if (mCallBack != null) {
                            if (!mCallBack.onInstallAppAndAppOnForeground(response)) {
                                AppUpdateUtils.installApp(DownloadService.this, response);
                            }
                        } else {
                            AppUpdateUtils.installApp(DownloadService.this, response);
                        }
                    }
                    close();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    close();
                }
            } else {
                close();
            }
        }
    }
}
