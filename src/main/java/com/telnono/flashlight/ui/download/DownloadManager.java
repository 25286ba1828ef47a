/*
 * Writes download requests into the provider table at CONTENT_URI and reads them back. Request
 * collects the URL, destination, title, icon and package; enqueue turns them into a row and
 * returns the new row id. Query collects a visibility filter and an ORDER BY term, and query sends
 * both to the resolver. orderBy accepts only column names listed in DownloadProvider.COLUMNS.
 */
package com.telnono.flashlight.ui.download;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

/**
 * The app's own download manager: requests go into DownloadProvider's table and DownloadService
 * runs them. Statuses and order directions use the platform DownloadManager's values.
 */
public class DownloadManager {

	/**
	 * Table of DownloadProvider under this app's authority; every query and insert here targets
	 * it.
	 */
	public static final Uri CONTENT_URI = Uri
			.parse("content://com.telnono.flashlight.downloads/my_downloads");

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_URI = "uri";
	public static final String COLUMN_TITLE = "title";
	public static final String COLUMN_ICON_URI = "icon_uri";
	public static final String COLUMN_PACKAGE_NAME = "package_name";
	/** package that gets the completion broadcast */
	public static final String COLUMN_NOTIFICATION_PACKAGE = "notificationpackage";
	/** file or folder (ending in "/") the file is saved to, as a file:// uri */
	public static final String COLUMN_DESTINATION = "destination";
	/** path of the saved file */
	public static final String COLUMN_LOCAL_URI = "local_uri";
	public static final String COLUMN_MEDIA_TYPE = "media_type";
	public static final String COLUMN_STATUS = "status";
	public static final String COLUMN_TOTAL_SIZE_BYTES = "total_bytes";
	public static final String COLUMN_BYTES_DOWNLOADED_SO_FAR = "current_bytes";
	public static final String COLUMN_VISIBLE_IN_DOWNLOADS_UI = "is_visible_in_downloads_ui";

	/**
	 * Each status is a distinct bit, matching the platform DownloadManager's values.
	 */
	public static final int STATUS_PENDING = 1;
	public static final int STATUS_RUNNING = 2;
	public static final int STATUS_PAUSED = 4;
	public static final int STATUS_SUCCESSFUL = 8;
	public static final int STATUS_FAILED = 16;

	public static final int ORDER_ASCENDING = 1;
	public static final int ORDER_DESCENDING = 2;

	private ContentResolver mResolver;
	private String mPackageName;

	public DownloadManager(ContentResolver resolver, String packageName) {
		mResolver = resolver;
		mPackageName = packageName;
	}

	public Cursor query(Query query) {
		// A null projection returns every column. Without the visibility filter, hidden downloads
		// are included too.
		return mResolver.query(CONTENT_URI, null, query.mOnlyVisible ? COLUMN_VISIBLE_IN_DOWNLOADS_UI + "!=0" : null,
				null, query.mOrderBy);
	}

	/**
	 * Returns the id of the new download, which DownloadService starts.
	 */
	public long enqueue(Request request) {
		ContentValues values = new ContentValues();
		// The source URL is required; a Request built with a null uri throws NullPointerException
		// here.
		values.put(COLUMN_URI, request.mUri.toString());
		values.put(COLUMN_DESTINATION, request.mDestinationUri == null ? null : request.mDestinationUri.toString());
		values.put(COLUMN_TITLE, request.mTitle == null ? null : request.mTitle.toString());
		values.put(COLUMN_ICON_URI, request.mIconUri == null ? null : request.mIconUri.toString());
		values.put(COLUMN_PACKAGE_NAME, request.mPackageName);
		// The completion package is the manager's own package, not the request's package name.
		values.put(COLUMN_NOTIFICATION_PACKAGE, mPackageName);
		Uri downloadUri = mResolver.insert(CONTENT_URI, values);
		// The new row id is the last segment of the inserted row's URI. If insert returns null,
		// this throws NullPointerException.
		return Long.parseLong(downloadUri.getLastPathSegment());
	}

	public static class Query {
		private boolean mOnlyVisible = false;
		/**
		 * Default order when orderBy is not called: ascending _id.
		 */
		private String mOrderBy = COLUMN_ID + " ASC";

		public Query setOnlyIncludeVisibleInDownloadsUi(boolean value) {
			mOnlyVisible = value;
			return this;
		}

		/**
		 * column is one of the table's columns ("_id" among them), direction ORDER_ASCENDING or
		 * ORDER_DESCENDING.
		 */
		public Query orderBy(String column, int direction) {
			if (direction != ORDER_ASCENDING && direction != ORDER_DESCENDING) {
				throw new IllegalArgumentException("Invalid direction: " + direction);
			}
			// Only names in DownloadProvider.COLUMNS become part of the ORDER BY text.
			if (!DownloadProvider.COLUMNS.contains(column)) {
				throw new IllegalArgumentException("Cannot order by " + column);
			}
			// Example: orderBy("_id", ORDER_DESCENDING) sets "_id DESC".
			mOrderBy = column + (direction == ORDER_ASCENDING ? " ASC" : " DESC");
			return this;
		}
	}

	public static class Request {
		private Uri mUri;
		private Uri mDestinationUri;
		private CharSequence mTitle;
		private Uri mIconUri;
		private String mPackageName;

		public Request(Uri uri) {
			mUri = uri;
		}

		/**
		 * A subPath ending in "/" names a folder; the file then takes its name from the URL.
		 */
		public Request setDestinationInExternalPublicDir(String dirType, String subPath) {
			// Creates the public directory if it is missing; an existing non-directory file is
			// rejected.
			File file = Environment.getExternalStoragePublicDirectory(dirType);
			if (file.exists()) {
				if (!file.isDirectory()) {
					throw new IllegalStateException(file.getAbsolutePath()
							+ " already exists and is not a directory");
				}
			} else if (!file.mkdirs()) {
				throw new IllegalStateException("Unable to create directory: "
						+ file.getAbsolutePath());
			}
			mDestinationUri = Uri.parse(Uri.fromFile(file).toString() + "/" + subPath);
			return this;
		}

		public Request setTitle(CharSequence title) {
			mTitle = title;
			return this;
		}

		public Request setIconUri(Uri iconUri) {
			mIconUri = iconUri;
			return this;
		}

		public Request setPackageName(String packageName) {
			mPackageName = packageName;
			return this;
		}
	}
}
