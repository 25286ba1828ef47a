/*
 * Downloads an app update named by an Update extra into the external download folder, shows its
 * progress in a notification, and hands the finished package to the system installer only if it
 * carries this app's package name and signing certificates. onStartCommand clears any stale copy,
 * posts the starting notification and starts a worker thread; the thread fetches through
 * DownloadUtils, which reports percentages to progressHandler. progressHandler redraws the
 * notification at most once a second and, at 100, sends a success message to mHandler, which calls
 * install. A rejected package or any failure reaches mHandler's failure branch, which marks the
 * notification failed and deletes the file. Two notification paths exist,
 * NotificationCompat.Builder from Honeycomb on and a custom RemoteViews layout below it, chosen
 * everywhere by the same SDK test.
 */
package com.telnono.flashlight.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.telnono.flashlight.R;
import com.telnono.flashlight.model.Update;
import com.telnono.flashlight.ui.home.MainActivity;
import com.telnono.flashlight.ui.welcome.DownloadUtils;

import java.io.File;
import java.net.URLEncoder;
import java.util.Arrays;

public class UpdateDownloadService extends Service {

    /**
     * Message codes for mHandler: success runs install on destFile, failure updates the
     * notification and removes the file; other codes are ignored.
     */
    private static final int DOWNLOAD_SUCCESS = 0;
    private static final int DOWNLOAD_FAIL = -1;
    private Update mUpdate;

    /**
     * Every notify and cancel uses this one id, so each update replaces the same notification
     * instead of adding another.
     */
    public static final int mNotificationId = 100;// notification id

    private String mDownloadUrl = null;

    private NotificationManager mNotificationManager = null;
    private Notification mNotification = null;
    /**
     * Only one of mNotification and mBuilder is built per start, picked by the SDK test in
     * onStartCommand; the handlers repeat that test so they always touch the one that exists.
     */
    private NotificationCompat.Builder mBuilder = null;
    /**
     * destFile is assigned on the worker thread in run and read by the handlers, so it stays null
     * until run reaches the download step.
     */
    private File destDir = null;
    private File destFile = null;

    /**
     * Time of the last drawn progress update, first set when the download starts, so progress
     * below 100 is drawn at most once per second.
     */
    private long currentTime;
    private FlashScreenDownloadThread mDownloadThread;

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DOWNLOAD_SUCCESS:
                    install(destFile);
                    break;

                case DOWNLOAD_FAIL:
                    // Stops the progress bar and clears ongoing so the user can dismiss the
                    // failure notice.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                        mBuilder.setProgress(0, 0, false);
                        mBuilder.setOngoing(false);
                        mBuilder.setContentInfo("");
                        mBuilder.setContentText("下载失败");
                        mBuilder.setTicker("下载失败");
                        mBuilder.setSmallIcon(android.R.drawable.stat_sys_warning);
                        mNotificationManager.notify(mNotificationId, mBuilder.build());
                    } else {
                        mNotification.contentView.setViewVisibility(R.id.app_upgrade_progressblock, View.GONE);
                        mNotification.tickerText = "下载失败";
                        // Auto-cancel replaces the ongoing flag set at start, so the old-style
                        // notification becomes dismissable.
                        mNotification.flags = Notification.FLAG_AUTO_CANCEL;
                        mNotification.icon = android.R.drawable.stat_sys_warning;
                        mNotification.contentView.setTextViewText(R.id.app_upgrade_progresstext, "下载失败");
                        mNotification.contentView.setImageViewResource(R.id.app_upgrade_img,
                                android.R.drawable.stat_sys_warning);
                        mNotificationManager.notify(mNotificationId, mNotification);
                    }

                    // Deletes a partial download or a package rejected by install, so the next
                    // start fetches a fresh copy.
                    if (destFile != null && destFile.exists())
                        destFile.delete();
                    break;
                default:
                    break;
            }
        }
    };
    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Expects what 1 with an Integer percentage in obj; the null check drops progress that
            // arrives before either notification is built.
            if (msg.what == 1 && (mNotification != null || mBuilder != null)) {
                int progress = (Integer) msg.obj;
                if (progress < 100) {

                    // Example: an update to 37 arriving 600 ms after the last drawn one is
                    // dropped; one arriving at 1200 ms draws 37% and resets currentTime. The 100
                    // case skips this check so completion is never lost.
                    if (System.currentTimeMillis() - currentTime < 1000) { // 下载时间间隔大于1秒时，可以更新进度
                        return;
                    }

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                        mBuilder.setProgress(100, progress, false);
                        mBuilder.setContentInfo(progress + "%");
                        mNotificationManager.notify(mNotificationId, mBuilder.build());

                    } else {
                        mNotification.contentView.setProgressBar(R.id.app_upgrade_progressbar, 100, progress, false);
                        mNotification.contentView.setTextViewText(R.id.app_upgrade_progresstext, (progress + "%"));
                        mNotificationManager.notify(mNotificationId, mNotification);
                    }

                    currentTime = System.currentTimeMillis();

                } else {

                    // Completion turns the notification into a dismissable done notice whose tap
                    // opens the package installer on destFile.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                        mBuilder.setProgress(100, 100, false);
                        mBuilder.setOngoing(false);
                        mBuilder.setContentInfo("100%");
                        mBuilder.setContentText("下载完成");
                        mBuilder.setTicker("下载完成");
                        mBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);
                        // A failure building the tap intent only shows a short message; the done
                        // notice is still posted without a tap action.
                        try {
                            Uri uri = Uri.fromFile(destFile);
                            Intent localIntent = new Intent(Intent.ACTION_VIEW);
                            localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            localIntent.setDataAndType(uri, "application/vnd.android.package-archive");
                            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                                    localIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                            mBuilder.setContentIntent(pendingIntent);
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), "文件不存在或已损坏", Toast.LENGTH_SHORT).show();
                        }

                        mNotificationManager.notify(mNotificationId, mBuilder.build());
                    } else {
                        // The old-style path hides the progress block and relies on auto-cancel to
                        // end the ongoing state.
                        mNotification.contentView.setViewVisibility(R.id.app_upgrade_progressblock, View.GONE);
                        try {
                            Uri uri = Uri.fromFile(destFile);
                            Intent localIntent = new Intent(Intent.ACTION_VIEW);
                            localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            localIntent.setDataAndType(uri, "application/vnd.android.package-archive");
                            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                                    localIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                            mNotification.contentIntent = pendingIntent;
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), "文件不存在或已损坏", Toast.LENGTH_SHORT).show();
                        }

                        mNotification.tickerText = "下载完成";
                        mNotification.flags = Notification.FLAG_AUTO_CANCEL;
                        mNotification.icon = android.R.drawable.stat_sys_download_done;
                        mNotification.contentView.setTextViewText(R.id.app_upgrade_progresstext, "下载完成。");
                        mNotificationManager.notify(mNotificationId, mNotification);
                    }

                    // install the apk
                    if (destFile.exists() && destFile.isFile()) {
                        mHandler.sendEmptyMessage(DOWNLOAD_SUCCESS);
                    }

                }
            }

        }

    };

    /**
     * Started service only; binding is not supported.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A new thread is created for each start command.
        mDownloadThread = new FlashScreenDownloadThread();
        // Requires an intent carrying a Serializable Update under the key update; its downloadUrl
        // names both the source and, URL-encoded, the local file.
        mUpdate = (Update) intent.getSerializableExtra("update");
        mDownloadUrl = mUpdate.downloadUrl;
        int result;
        // make sure the sd card exist
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            destDir = new File(Environment.getExternalStorageDirectory().getPath() + "/" + "download/");
            if (destDir.exists()) {
                File f = new File(destDir.getPath() + "/" + URLEncoder.encode(mDownloadUrl));
                if (f.exists() && f.isFile()) {
                    f.delete();
                }
            }
            // The manager must be set before the show methods, which cancel and notify through it.
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // show the notification
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                showNotifyOverHoneyComb();
            } else {
                showNotifyBelowHoneyComb();
            }
            // Starts the one-second throttle window at launch, so the first progress shown is at
            // least a second in.
            currentTime = System.currentTimeMillis();

            // start the download thread
            mDownloadThread.start();
            result = START_NOT_STICKY;
        }
        else{
            // no sd card: nothing runs, so the service ends and is not restarted
            stopSelf();
            result = START_NOT_STICKY;
        }
        return result;
    }

    /**
     * install the apk: only a package of this app, signed with this app's key, goes to the
     * installer; any other file counts as a failed download and is deleted
     *
     * @param file
     */
    public void install(File file) {
        // A package failing the check is handled exactly like a failed download, including
        // deletion of destFile.
        if (!isSignedAsThisApp(file)) {
            mHandler.sendEmptyMessage(DOWNLOAD_FAIL);
            return;
        }
        Uri uri = Uri.fromFile(file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        startActivity(intent);
    }

    private boolean isSignedAsThisApp(File file) {
        PackageManager pm = getPackageManager();
        // getPackageArchiveInfo gives null for a file it cannot parse, which the check below
        // treats as a mismatch.
        PackageInfo archive = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
        try {
            PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals needs the same number of signatures in the same order; an empty or
            // missing list is rejected so two empty arrays cannot match.
            return archive != null && getPackageName().equals(archive.packageName)
                    && archive.signatures != null && archive.signatures.length > 0
                    && Arrays.equals(archive.signatures, own.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            // If this app's own package info cannot be read, no package is accepted.
            return false;
        }
    }

    private void showNotifyBelowHoneyComb() {
        mNotification = new Notification();
        System.out.println("flag " + mNotification.flags);
        // The ongoing flag keeps the notification from being swiped away while the download runs.
        mNotification.flags = mNotification.flags | Notification.FLAG_ONGOING_EVENT;
        System.out.println("flag " + mNotification.flags);
        // The layout must contain the progress bar, progress text, name, image and progress block
        // ids that the handlers update.
        mNotification.contentView = new RemoteViews(getApplication().getPackageName(),
                R.layout.notification_download);

        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        mNotification.icon = android.R.drawable.stat_sys_download;
        mNotification.tickerText = "随手电筒开始下载";
        mNotification.contentIntent = contentIntent;
        mNotification.contentView.setProgressBar(R.id.app_upgrade_progressbar, 100, 0, false);
        mNotification.contentView.setTextViewText(R.id.app_upgrade_progresstext, "0%");
        mNotification.contentView.setTextViewText(R.id.app_upgrade_name, "随手电筒");
        // Cancelling first clears a notification left by an earlier download with the same id.
        mNotificationManager.cancel(mNotificationId);
        mNotificationManager.notify(mNotificationId, mNotification);
    }

    private void showNotifyOverHoneyComb() {

        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Builder notification starts at 0 of 100 and ongoing; both handlers later change these
        // same fields.
        mBuilder = new NotificationCompat.Builder(getApplicationContext());
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), android.R.drawable.stat_sys_download))
                .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("随手电筒开始下载").setContentInfo("0%")
                .setOngoing(true).setContentTitle("随手电筒")
                .setProgress(100, 0, false) // 设置下载进度
                .setContentIntent(contentIntent);

        mNotificationManager.cancel(mNotificationId);
        mNotificationManager.notify(mNotificationId, mBuilder.build());
    }

    /**
     * Runs off the main thread and reports only through the two handlers, except install, which it
     * calls directly for an existing file.
     */
    class FlashScreenDownloadThread extends Thread {

        @Override
        public void run() {
            // Storage is checked again because it can become unmounted after onStartCommand.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

                // Falls back to the same download folder when onStartCommand has not set it.
                if (destDir == null)
                    destDir = new File(Environment.getExternalStorageDirectory().getPath() + "/" + "download/");
                // If the folder neither exists nor can be created, the download is reported as
                // failed.
                if (destDir.exists() || destDir.mkdirs()) {
                    destFile = new File(destDir.getPath() + "/" + URLEncoder.encode(mDownloadUrl));
                    // An existing file goes straight to install, which still applies the signature
                    // check.
                    if (destFile.exists() && destFile.isFile()) {
                        install(destFile);
                    } else {
                        try {
                            // download receives progressHandler, whose 100 percent message starts
                            // installation; any exception it throws becomes a failure message.
                            DownloadUtils.download(mDownloadUrl, destFile, false, progressHandler);
                        } catch (Exception e) {
                            mHandler.sendEmptyMessage(DOWNLOAD_FAIL);
                            e.printStackTrace();
                        }
                    }
                } else {
                    mHandler.sendEmptyMessage(DOWNLOAD_FAIL);
                }
            } else { // no sd card
                mHandler.sendEmptyMessage(DOWNLOAD_FAIL);
            }

            // Stops the service at the end of every path through run, whether the download
            // succeeded or failed.
            UpdateDownloadService.this.stopSelf();

        }

    }

}
