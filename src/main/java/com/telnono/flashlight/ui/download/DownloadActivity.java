/*
 * Lists this app's downloads from DownloadManager's provider table. BaseActivity's hooks split the
 * setup: initView finds the list, initData queries the visible downloads newest first and attaches
 * the adapter, so initData needs mListView from initView. clearMemory closes the Cursor the
 * adapter reads. The auto-requery flag reloads the Cursor when the table changes.
 */
package com.telnono.flashlight.ui.download;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telnono.flashlight.R;
import com.telnono.flashlight.ui.BaseActivity;

/**
 * The app's downloads, newest first, with title, progress and status; the list follows the table
 * while it is open.
 */
public class DownloadActivity extends BaseActivity {

	private ListView mListView;
	private Cursor mCursor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download);
	}

	@Override
	protected void initView() {
		mListView = (ListView) findViewById(R.id.download_list);
		// The empty view is shown while the Cursor has no rows.
		mListView.setEmptyView(findViewById(R.id.empty));
	}

	@Override
	protected void initListener() {
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void initData() {
		DownloadManager downloadManager = new DownloadManager(getContentResolver(), getPackageName());
		// Keeps only rows visible in the downloads UI, ordered by descending _id, so the newest
		// insert comes first.
		mCursor = downloadManager.query(new DownloadManager.Query()
				.setOnlyIncludeVisibleInDownloadsUi(true).orderBy(DownloadManager.COLUMN_ID,
						DownloadManager.ORDER_DESCENDING));
		mListView.setAdapter(new DownloadAdapter(this, mCursor));
	}

	@Override
	protected void clearMemory() {
		// Closes the Cursor the adapter reads, so the list can no longer bind rows from it.
		mCursor.close();
	}

	@SuppressWarnings("deprecation")
	private static class DownloadAdapter extends CursorAdapter {

		DownloadAdapter(Context context, Cursor cursor) {
			// FLAG_AUTO_REQUERY re-runs the query whenever the content changes; this is what keeps
			// progress and status current.
			super(context, cursor, FLAG_AUTO_REQUERY);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return LayoutInflater.from(context).inflate(R.layout.item_app_download, parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			long total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
			long current = cursor.getLong(cursor
					.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
			// An unknown or zero total gives 0. Example: 512 of 2048 bytes gives 25. The product
			// is taken in long arithmetic before dividing.
			int percent = total > 0 ? (int) (current * 100 / total) : 0;
			((TextView) view.findViewById(R.id.name)).setText(cursor.getString(cursor
					.getColumnIndexOrThrow(DownloadManager.COLUMN_TITLE)));
			((ProgressBar) view.findViewById(R.id.download_progressBar)).setProgress(percent);
			((TextView) view.findViewById(R.id.percent)).setText(percent + "%");
			((TextView) view.findViewById(R.id.speed)).setText(statusText(cursor.getInt(cursor
					.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))));
		}

		/**
		 * Returns a string resource id; setText(int) resolves it. STATUS_FAILED and any unknown
		 * status map to the error text.
		 */
		private static int statusText(int status) {
			switch (status) {
			case DownloadManager.STATUS_PENDING:
				return R.string.download_queued;
			case DownloadManager.STATUS_RUNNING:
				return R.string.download_running;
			case DownloadManager.STATUS_PAUSED:
				return R.string.download_paused;
			case DownloadManager.STATUS_SUCCESSFUL:
				return R.string.download_success;
			default:
				return R.string.download_error;
			}
		}
	}
}
