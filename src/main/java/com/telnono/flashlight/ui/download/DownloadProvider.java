/*
 * Keeps download requests in one SQLite table and exposes it as a content provider in which the
 * URI is never parsed, so the caller's selection alone picks the rows. The database helper creates
 * the table the first time a database is opened, not in onCreate. insert forces each new row to
 * pending and wakes the service, and insert, update and delete all notify CONTENT_URI so that
 * cursors returned by query refresh.
 */
package com.telnono.flashlight.ui.download;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

/**
 * The store behind DownloadManager: one row per download in downloads.db, all under
 * DownloadManager.CONTENT_URI. Inserting a row starts DownloadService.
 */
public class DownloadProvider extends ContentProvider {

	private static final String DB_NAME = "downloads.db";
	/**
	 * Raising this runs onUpgrade, which as written leaves an existing table as it is.
	 */
	private static final int DB_VERSION = 1;
	private static final String TABLE = "downloads";

	/**
	 * Built with Arrays.asList, so the list has a fixed size and add or remove throw.
	 */
	static final List<String> COLUMNS = Arrays.asList(DownloadManager.COLUMN_ID,
			DownloadManager.COLUMN_URI, DownloadManager.COLUMN_TITLE,
			DownloadManager.COLUMN_ICON_URI, DownloadManager.COLUMN_PACKAGE_NAME,
			DownloadManager.COLUMN_NOTIFICATION_PACKAGE, DownloadManager.COLUMN_DESTINATION,
			DownloadManager.COLUMN_LOCAL_URI, DownloadManager.COLUMN_MEDIA_TYPE,
			DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
			DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR,
			DownloadManager.COLUMN_VISIBLE_IN_DOWNLOADS_UI);

	/**
	 * Set in onCreate before any query or write can reach the provider; the database file is
	 * opened on the first get*Database call.
	 */
	private SQLiteOpenHelper mOpenHelper;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// total_bytes defaults to -1, the value HttpURLConnection reports for an unknown
			// length, and current_bytes defaults to 0. AUTOINCREMENT keeps deleted ids from being
			// reused, and the service uses the id as a notification id.
			db.execSQL("CREATE TABLE " + TABLE + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "uri TEXT,title TEXT,icon_uri TEXT,package_name TEXT,"
					+ "notificationpackage TEXT,destination TEXT,local_uri TEXT,media_type TEXT,"
					+ "status INTEGER,total_bytes INTEGER DEFAULT -1,current_bytes INTEGER DEFAULT 0,"
					+ "is_visible_in_downloads_ui INTEGER DEFAULT 1)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	public boolean onCreate() {
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// There is no group-by or having, and a null selection returns every row.
		Cursor cursor = mOpenHelper.getReadableDatabase().query(TABLE, projection,
				selection, selectionArgs, null, null, sortOrder);
		// A cursor registered on CONTENT_URI is refreshed by the notifyChange calls in insert,
		// update and delete.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * A new download is pending until DownloadService picks it up.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// This overwrites any status the caller passed and changes the caller's own ContentValues.
		values.put(DownloadManager.COLUMN_STATUS, DownloadManager.STATUS_PENDING);
		// SQLiteDatabase.insert returns -1 on failure; the service is still started and the
		// returned URI then ends in -1.
		long id = mOpenHelper.getWritableDatabase().insert(TABLE, null, values);
		// When the service is already running, this only triggers another onStartCommand, which
		// makes its worker take one more pass over the table.
		getContext().startService(new Intent(getContext(), DownloadService.class));
		getContext().getContentResolver().notifyChange(DownloadManager.CONTENT_URI, null);
		return ContentUris.withAppendedId(DownloadManager.CONTENT_URI, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = mOpenHelper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(DownloadManager.CONTENT_URI, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// The service calls this many times per download (status, size, and progress at most twice
		// a second), and each call notifies observers.
		int count = mOpenHelper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(DownloadManager.CONTENT_URI, null);
		return count;
	}
}
