/*
 * Works through the download table on a single background thread. onStartCommand only raises a
 * flag and starts a thread when none exists, and the thread re-queries pending and running rows in
 * id order until a pass begins with the flag clear. Each row is marked running, fetched with
 * HttpURLConnection into the file that destinationFile picks, and has its size, progress and final
 * status written back through the provider. Each row's notification uses the row id as its
 * notification id, so every update replaces the one before it.
 */
package com.telnono.flashlight.ui.download;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.telnono.flashlight.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Runs the pending downloads of DownloadProvider one after another over HTTP, shows their progress
 * in a notification, tells the find screen how many are left ("com.telnono.flashlight.downloadcount"
 * and download_count in "last_fetch_time"), sends DOWNLOAD_COMPLETE for each finished file and
 * stops when nothing is left.
 */
public class DownloadService extends Service {

	private static final String[] ACTIVE = { String.valueOf(DownloadManager.STATUS_PENDING),
			String.valueOf(DownloadManager.STATUS_RUNNING) };
	/**
	 * The two placeholders take the two statuses in ACTIVE, in that order.
	 */
	private static final String WHERE_ACTIVE = DownloadManager.COLUMN_STATUS + "=? OR "
			+ DownloadManager.COLUMN_STATUS + "=?";

	private NotificationManager mNotificationManager;
	/**
	 * Read and written only under the service's lock, so at most one worker runs at a time.
	 */
	private UpdateThread mUpdateThread;
	/**
	 * Each start request sets this, and the worker clears it at the top of each pass, so a request
	 * that arrives mid-pass forces exactly one more pass.
	 */
	private boolean mPendingUpdate;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		synchronized (this) {
			mPendingUpdate = true;
			if (mUpdateThread == null) {
				mUpdateThread = new UpdateThread();
				mUpdateThread.start();
			}
		}
		// If the process is killed, nothing restarts the service until the next insert; rows left
		// running are then found again because WHERE_ACTIVE includes them.
		return START_NOT_STICKY;
	}

	/**
	 * Works through the table until a pass starts with no new request; a row left running by a
	 * killed process starts again.
	 */
	private class UpdateThread extends Thread {
		@Override
		public void run() {
			while (true) {
				synchronized (DownloadService.this) {
					if (!mPendingUpdate) {
						// The reference is cleared and stopSelf called inside the lock, so a later
						// onStartCommand starts a fresh thread instead of counting on one that is
						// exiting.
						mUpdateThread = null;
						stopSelf();
						return;
					}
					mPendingUpdate = false;
				}
				// Ascending id runs downloads in insertion order. Rows inserted during the pass
				// raise the flag again, so the next pass picks them up.
				Cursor cursor = getContentResolver().query(DownloadManager.CONTENT_URI, null,
						WHERE_ACTIVE, ACTIVE, DownloadManager.COLUMN_ID + " ASC");
				try {
					while (cursor.moveToNext()) {
						download(cursor);
					}
				} finally {
					cursor.close();
				}
				sendCount();
			}
		}
	}

	private void download(Cursor cursor) {
		long id = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
		String url = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_URI));
		String title = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TITLE));
		if (TextUtils.isEmpty(title)) {
			title = getString(R.string.download_unknown_title);
		}
		ContentValues values = new ContentValues();
		values.put(DownloadManager.COLUMN_STATUS, DownloadManager.STATUS_RUNNING);
		update(id, values);
		sendCount();
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
				.setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle(title)
				.setOngoing(true).setProgress(0, 0, true)
				.setContentIntent(PendingIntent.getBroadcast(this, 0,
						new Intent("android.intent.action.DOWNLOAD_NOTIFICATION_CLICKED"), 0));
		// The row id is cast to int to serve as the notification id.
		mNotificationManager.notify((int) id, builder.build());

		File file = null;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// A stalled connect or read fails after 20 s with a timeout IOException and ends in
			// the catch block below.
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(20000);
			// No file exists yet at this point, so a non-200 response marks the row failed without
			// deleting anything.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
			}
			// The destination is resolved only after a 200, so a folder destination is created
			// only for downloads that got a response.
			file = destinationFile(cursor.getString(cursor
					.getColumnIndexOrThrow(DownloadManager.COLUMN_DESTINATION)), url);
			String mediaType = conn.getContentType();
			// With no Content-Type the file is recorded as an APK; otherwise parameters are
			// dropped, for example "text/html; charset=utf-8" becomes "text/html".
			mediaType = mediaType == null ? "application/vnd.android.package-archive"
					: mediaType.split(";")[0].trim();
			// getContentLength gives -1 when the length is unknown; the value is stored as is
			// until the final update replaces it.
			long total = conn.getContentLength();
			values.clear();
			values.put(DownloadManager.COLUMN_LOCAL_URI, file.getAbsolutePath());
			values.put(DownloadManager.COLUMN_MEDIA_TYPE, mediaType);
			values.put(DownloadManager.COLUMN_TOTAL_SIZE_BYTES, total);
			update(id, values);

			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			long current = 0;
			// Starting at 0 makes the first chunk always write progress.
			long lastUpdate = 0;
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					current += n;
					// progress goes to the table and the notification at most twice a second
					long now = System.currentTimeMillis();
					if (now - lastUpdate > 500) {
						lastUpdate = now;
						values.clear();
						values.put(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, current);
						update(id, values);
						// When total is -1 or 0, the bar stays indeterminate and the max and
						// progress values are ignored.
						builder.setProgress((int) total, (int) current, total <= 0);
						mNotificationManager.notify((int) id, builder.build());
					}
				}
			} finally {
				out.close();
				in.close();
			}
			values.clear();
			values.put(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, current);
			// The total is set to the bytes actually received, so a missing Content-Length is
			// filled in on success.
			values.put(DownloadManager.COLUMN_TOTAL_SIZE_BYTES, current);
			values.put(DownloadManager.COLUMN_STATUS, DownloadManager.STATUS_SUCCESSFUL);
			update(id, values);

			builder.setProgress(0, 0, false).setOngoing(false).setAutoCancel(true)
					.setSmallIcon(android.R.drawable.stat_sys_download_done)
					.setContentText(getString(R.string.notification_download_complete));
			mNotificationManager.notify((int) id, builder.build());

			Intent intent = new Intent("android.intent.action.DOWNLOAD_COMPLETE");
			// The broadcast is limited to the package stored with the request; a null package
			// leaves it unrestricted.
			intent.setPackage(cursor.getString(cursor
					.getColumnIndexOrThrow(DownloadManager.COLUMN_NOTIFICATION_PACKAGE)));
			intent.putExtra("extra_download_id", id);
			intent.putExtra("uri", url);
			intent.putExtra("local_uri", file.getAbsolutePath());
			intent.putExtra("media_type", mediaType);
			sendBroadcast(intent);
		} catch (Exception e) {
			// Any exception ends here, including runtime ones such as a malformed URL or a missing
			// destination; the partial file is removed and the row is marked failed.
			e.printStackTrace();
			// file is non-null only once a 200 was received, so a failed connect deletes nothing.
			if (file != null) {
				file.delete();
			}
			values.clear();
			values.put(DownloadManager.COLUMN_STATUS, DownloadManager.STATUS_FAILED);
			update(id, values);
			builder.setProgress(0, 0, false).setOngoing(false).setAutoCancel(true)
					.setSmallIcon(android.R.drawable.stat_sys_warning)
					.setContentText(getString(R.string.notification_download_failed));
			mNotificationManager.notify((int) id, builder.build());
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * A destination ending in "/" is a folder: the file is named after the URL's last segment,
	 * with "-1", "-2"... before the extension when that name is taken.
	 */
	private static File destinationFile(String destination, String url) {
		String path = Uri.parse(destination).getPath();
		if (!path.endsWith("/")) {
			// FileOutputStream replaces any existing file at this path.
			return new File(path);
		}
		File dir = new File(path);
		dir.mkdirs();
		String name = Uri.parse(url).getLastPathSegment();
		if (TextUtils.isEmpty(name)) {
			name = "downloadfile";
		}
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : "";
		File file = new File(dir, name);
		// If "app.apk" and "app-1.apk" exist, the result is "app-2.apk". In a name like ".hidden"
		// the dot sits at index 0, so it counts as having no extension and becomes ".hidden-1".
		for (int i = 1; file.exists(); i++) {
			file = new File(dir, base + "-" + i + extension);
		}
		return file;
	}

	private void update(long id, ContentValues values) {
		// Matches exactly one row by id; a row deleted meanwhile simply matches nothing.
		getContentResolver().update(DownloadManager.CONTENT_URI, values,
				DownloadManager.COLUMN_ID + "=?", new String[] { String.valueOf(id) });
	}

	/**
	 * Counts the pending and running downloads for the find screen.
	 */
	private void sendCount() {
		// getCount runs over the whole active set; the same number goes to preferences and to the
		// broadcast.
		Cursor cursor = getContentResolver().query(DownloadManager.CONTENT_URI, null,
				WHERE_ACTIVE, ACTIVE, null);
		int count = cursor.getCount();
		cursor.close();
		// commit writes synchronously, and every caller of sendCount runs on the worker thread.
		getSharedPreferences("last_fetch_time", Context.MODE_PRIVATE).edit()
				.putInt("download_count", count).commit();
		Intent intent = new Intent("com.telnono.flashlight.downloadcount");
		intent.putExtra("count", count);
		sendBroadcast(intent);
	}
}
