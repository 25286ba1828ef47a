/*
 * Downloads the app package named in a FlashScreenModel passed with the start intent, shows its
 * progress in a notification, and opens the system installer when the file is complete.
 * onStartCommand deletes any earlier copy, builds the notification and starts a worker thread. On
 * Honeycomb and later the notification uses mBuilder; before Honeycomb it uses mNotification with
 * RemoteViews. The worker passes progressHandler to DownloadUtils.download and posts failures to
 * mHandler. progressHandler updates the notification and, at 100, sends DOWNLOAD_SUCCESS to
 * mHandler, which calls install.
 */
package com.telnono.flashlight.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.telnono.flashlight.R;
import com.telnono.flashlight.model.FlashScreenModel;
import com.telnono.flashlight.ui.home.MainActivity;
import com.telnono.flashlight.ui.welcome.DownloadUtils;

import java.io.File;
import java.net.URLEncoder;

public class FlashScreenDownloadService extends Service {
	/**
	 * Every notify and cancel call uses this id, so each update replaces the one notification
	 * rather than adding another.
	 */
	public static final int mNotificationId = 100;
	/**
	 * Message codes handled by mHandler; progress messages go to progressHandler instead.
	 */
	private static final int DOWNLOAD_SUCCESS = 0;
	private static final int DOWNLOAD_FAIL = -1;

	private String mDownloadUrl = null;

	private NotificationManager mNotificationManager = null;
	private Notification mNotification = null;
	private NotificationCompat.Builder mBuilder = null;

	/**
	 * The target file sits under /download/ on external storage. The worker thread writes these
	 * fields and the handlers read destFile.
	 */
	private File destDir = null;
	private File destFile = null;

	private FlashScreenDownloadThread mDownloadThread;

	private FlashScreenModel mFlashScreen;

	/**
	 * Time in milliseconds of the last progress notification, used to limit updates to one per
	 * second.
	 */
	private long time = 0;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD_FAIL:
				// Picks the same branch onStartCommand used, so only the object that was actually
				// built, mBuilder or mNotification, is touched.
				if (VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB) {
					mBuilder.setProgress(0, 0, false);
					mBuilder.setOngoing(false);

					mBuilder.setContentInfo("");
					mBuilder.setContentText("下载失败");
					mBuilder.setTicker("下载失败");
					mBuilder.setSmallIcon(android.R.drawable.stat_sys_warning);

					mNotificationManager.notify(mNotificationId,
							mBuilder.build());
				} else {
					mNotification.contentView.setViewVisibility(
							R.id.app_upgrade_progressblock, View.GONE);

					mNotification.tickerText = "下载失败";
					// Setting flags outright replaces the ongoing flag, so the user can dismiss
					// the failure notice.
					mNotification.flags = Notification.FLAG_AUTO_CANCEL;
					mNotification.icon = android.R.drawable.stat_sys_warning;
					mNotification.contentView.setTextViewText(
							R.id.app_upgrade_progresstext, "下载失败");
					mNotification.contentView.setImageViewResource(
							R.id.app_upgrade_img,
							android.R.drawable.stat_sys_warning);
					mNotificationManager.notify(mNotificationId, mNotification);
				}
				// Deletes the partly written file.
				if (destFile != null && destFile.exists()) {
					destFile.delete();
				}
				break;
			case DOWNLOAD_SUCCESS:
				install(destFile);
				break;
			}
		}
	};

	@SuppressLint("HandlerLeak")
	private Handler progressHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// No notification has been built yet, so there is nothing to update.
				if (mNotification == null && mBuilder == null)
					return;

				// Progress arrives as message code 1 with an Integer percent in obj; any other
				// object type throws here.
				int progress = (Integer) msg.obj;

				if (progress < 100) {
					// update the notification at most once per second
					long now = System.currentTimeMillis();
					// For example, a value of 40 arriving 600 ms after the last update is dropped.
					// Values of 100 or more skip this check, so the completion update is never
					// lost.
					if ((now - time) < 1000) {
						return;
					}

					if (VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB) {
						mBuilder.setProgress(100, progress, false);
						mBuilder.setContentInfo(progress + "%");

						mNotificationManager.notify(mNotificationId,
								mBuilder.build());
					} else {
						mNotification.contentView.setProgressBar(
								R.id.app_upgrade_progressbar, 100, progress,
								false);
						mNotification.contentView.setTextViewText(
								R.id.app_upgrade_progresstext, progress + "%");

						mNotificationManager.notify(mNotificationId,
								mNotification);
					}
					time = now;
				} else {
					if (VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB) {
						mBuilder.setProgress(100, 100, false);
						mBuilder.setOngoing(false);

						mBuilder.setContentInfo("100%");
						mBuilder.setContentText("下载完成");
						mBuilder.setTicker("下载完成");
						mBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);

						// Tapping the finished notification launches the same installer intent
						// that install uses.
						try {
							Uri uri = Uri.fromFile(destFile);
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.setDataAndType(uri,
									"application/vnd.android.package-archive");
							PendingIntent mContentIntent = PendingIntent
									.getActivity(getApplicationContext(), 0,
											intent,
											PendingIntent.FLAG_UPDATE_CURRENT);
							mBuilder.setContentIntent(mContentIntent);
						} catch (Exception e) {
							Toast.makeText(getApplicationContext(), "文件不存在或已损坏",
									Toast.LENGTH_SHORT).show();
						}

						mNotificationManager.notify(mNotificationId,
								mBuilder.build());
					} else {
						mNotification.contentView.setViewVisibility(
								R.id.app_upgrade_progressblock, View.GONE);
						try {

							Uri uri = Uri.fromFile(destFile);
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.setDataAndType(uri,
									"application/vnd.android.package-archive");
							PendingIntent mContentIntent = PendingIntent
									.getActivity(getApplicationContext(), 0,
											intent,
											PendingIntent.FLAG_UPDATE_CURRENT);
							mNotification.contentIntent = mContentIntent;

						} catch (Exception e) {
							Toast.makeText(getApplicationContext(), "文件不存在或已损坏",
									Toast.LENGTH_SHORT).show();
						}
						mNotification.tickerText = "下载完成";
						// Replaces the ongoing flag so the finished notification can be dismissed.
						mNotification.flags = Notification.FLAG_AUTO_CANCEL;
						mNotification.icon = android.R.drawable.stat_sys_download_done;
						mNotification.contentView.setTextViewText(
								R.id.app_upgrade_progresstext, "下载完成。");
						mNotificationManager.notify(mNotificationId,
								mNotification);
					}
					// The installer opens only if the downloaded file is really present.
					if (destFile.exists() && destFile.isFile()) {
						mHandler.sendEmptyMessage(DOWNLOAD_SUCCESS);

					}
				}
				break;
			default:
				break;
			}

		}
	};

	/**
	 * 下载线程
	 * 
	 */
	class FlashScreenDownloadThread extends Thread {

		@Override
		public void run() {
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				// Rebuilds the folder path if onStartCommand did not set it.
				if (destDir == null) {
					destDir = new File(Environment
							.getExternalStorageDirectory().getPath()
							+ "/download/");
				}
				if (destDir.exists() || destDir.mkdirs()) {
					destFile = new File(destDir.getPath() + "/"
							+ URLEncoder.encode(mDownloadUrl));
					// A complete file with this name goes straight to the installer. Because
					// onStartCommand deletes an earlier copy first, this branch is normally
					// reached only if the file appears in between.
					if (destFile.exists() && destFile.isFile()) {
						install(destFile);
					} else {
						try {

							DownloadUtils.download(mDownloadUrl, destFile,
									false, progressHandler);

						} catch (Exception e) {
							// Any exception from the download is reported as a failure.
							mHandler.sendEmptyMessage(DOWNLOAD_FAIL);
							e.printStackTrace();
						}
					}
				} else {
					mHandler.sendEmptyMessage(DOWNLOAD_FAIL);
				}
			} else {
				mHandler.sendEmptyMessage(DOWNLOAD_FAIL);
			}

			// Runs after both success and failure. Messages already posted to the handlers are
			// still delivered by their looper.
			FlashScreenDownloadService.this.stopSelf();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service only works when started.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mDownloadThread = new FlashScreenDownloadThread();
		// The intent must carry a FlashScreenModel under "flashScreen". A null intent or a missing
		// extra throws here.
		mFlashScreen = (FlashScreenModel) intent
				.getSerializableExtra("flashScreen");
		mDownloadUrl = mFlashScreen.appDownload;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			destDir = new File(Environment.getExternalStorageDirectory()
					.getPath() + "/download/");
			// Deleting the earlier copy forces a fresh download instead of the worker's
			// install-existing branch.
			if (destDir.exists()) {
				File oldDownloadFile = new File(destDir.getPath() + "/"
						+ URLEncoder.encode(mDownloadUrl));
				if (oldDownloadFile.exists() && oldDownloadFile.isFile()) {
					oldDownloadFile.delete();
				}
			}

			mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			if (VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB) {
				showNotifyOverHoneyComb(mFlashScreen);
			} else {
				showNotifyBelowHoneyComb(mFlashScreen);
			}

			// Starting the clock now means progress values below 100 are not shown until at least
			// one second has passed.
			time = System.currentTimeMillis();
			mDownloadThread.start();
			// Not sticky, so a service killed by the system is not restarted with a null intent.
			return Service.START_NOT_STICKY;
		}

		// no storage to download to: nothing runs, so the service ends and is not restarted
		stopSelf();
		return Service.START_NOT_STICKY;
	}

	/**
	 * 安装
	 * 
	 * @param file
	 */
	public void install(File file) {
		Uri uri = Uri.fromFile(file);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		startActivity(intent);
	}

	/**
	 * @param appEntity
	 * @description 3.0以前的通知栏显示
	 */
	private void showNotifyBelowHoneyComb(FlashScreenModel appEntity) {

		mNotification = new Notification();
		System.out.println("flag " + mNotification.flags);
		// The ongoing flag stops the user from clearing the notification during the download. The
		// fail and done paths later replace it with FLAG_AUTO_CANCEL.
		mNotification.flags = mNotification.flags | Notification.FLAG_ONGOING_EVENT; // ongoing event
		System.out.println("flag " + mNotification.flags);

		// Uses a custom layout whose view ids the handlers later update for progress, text and
		// icon.
		mNotification.contentView = new RemoteViews(getApplication()
				.getPackageName(), R.layout.notification_download);
		// A tap during the download brings up MainActivity. SINGLE_TOP reuses an instance already
		// on top of the stack.
		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);

		mNotification.icon = android.R.drawable.stat_sys_download;
		mNotification.tickerText = mFlashScreen.appName + "开始下载";
		mNotification.contentIntent = contentIntent;
		mNotification.contentView.setProgressBar(R.id.app_upgrade_progressbar,
				100, 0, false);
		mNotification.contentView.setTextViewText(
				R.id.app_upgrade_progresstext, "0%");
		mNotification.contentView.setTextViewText(R.id.app_upgrade_name,
				mFlashScreen.appName);
		// Clears any notification already posted under this id before posting the new one.
		mNotificationManager.cancel(mNotificationId);
		mNotificationManager.notify(mNotificationId, mNotification);
	}

	/**
	 * 
	 * @param appEntity
	 * @description 3.0以后的通知栏显示
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void showNotifyOverHoneyComb(FlashScreenModel appEntity) {

		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// The builder is kept in a field so the handlers can change and rebuild the same
		// notification for every update.
		mBuilder = new NotificationCompat.Builder(getApplicationContext());
		mBuilder.setLargeIcon(
				BitmapFactory.decodeResource(getResources(),
						android.R.drawable.stat_sys_download))
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker(appEntity.appName + "开始下载").setContentInfo("0%")
				.setOngoing(true).setContentTitle(appEntity.appName)
				.setProgress(100, 0, false).setContentIntent(contentIntent);
		mNotificationManager.cancel(mNotificationId);
		mNotificationManager.notify(mNotificationId, mBuilder.build());
	}
}
