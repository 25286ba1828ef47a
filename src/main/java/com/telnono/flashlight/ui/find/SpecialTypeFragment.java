/*
 * Shows the recommended app entries for one category, filtered by the current mobile network, and
 * starts a download when an entry is tapped. After the activity is created, initData loads the
 * entries from TorchDAO. It then drops some of them and either binds an adapter or shows the empty
 * view, and initListener wires up clicks and scrolling. A tap stores the entry in app, and
 * executeEvent chooses one outcome: an error toast, an immediate download on Wi-Fi, a status toast
 * for an existing download, or a mobile-data confirmation dialog. When scrolling stops, a
 * broadcast reports whether the last row sits fully at the bottom of the screen.
 */
package com.telnono.flashlight.ui.find;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.telnono.flashlight.R;
import com.telnono.flashlight.model.Recommend;
import com.telnono.flashlight.ui.BaseActivity;
import com.telnono.flashlight.ui.TorchApplication;
import com.telnono.flashlight.ui.download.DownloadManager;
import com.telnono.flashlight.util.TorchDAO;
import com.telnono.flashlight.util.Utils;

import java.util.HashMap;
import java.util.List;

public class SpecialTypeFragment extends Fragment {
	private TorchDAO torchDAO;
	private LinearLayout mNoDataLayout;
	private ListView lvSpecialType;
	private SpecialTypeAdapter adapter;
	/**
	 * The entries left after filtering; the adapter is built over this list.
	 */
	private List<Recommend> models;
	/**
	 * The most recently tapped entry. It is set before executeEvent runs and is read later by
	 * doDownload, including from the confirmation dialog's callback.
	 */
	private Recommend app;

	/**
	 * Does nothing until initData has built an adapter, which happens only when at least one entry
	 * survives filtering.
	 */
	public void reloadData() {
		if (adapter != null) {
			adapter.updateData();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = null;
		if (container == null) {
			// Without a container no view is built, and the view fields stay null.
			return null;
		}

		view = inflater.inflate(R.layout.pager_find_type_special, container,
				false);
		mNoDataLayout = (LinearLayout) view.findViewById(R.id.nodata);
		lvSpecialType = (ListView) view.findViewById(R.id.lvSpecialType);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initData binds the adapter that the click listener later reads, so it runs first.
		initData();
		initListener();
	}

	private void initData() {
		torchDAO = new TorchDAO(getActivity());
		models = torchDAO.queryAppByCid(BaseActivity.FIND_TYPE_3_CID);

		if (!models.isEmpty()) {
			// The first row returned for this category is removed and is never listed.
			models.remove(0);
		}

		int type = Utils.getNetWorkType(getActivity());

		System.out.println("Network Type: " + type);
		// An entry with an empty net value is kept on every network type. Any other entry is kept
		// only when net contains the tag of the current type: on 3G, an entry with net "2g,4g" is
		// removed and one with "3g,4g" stays. Network types other than 2G, 3G and 4G keep every
		// entry.
		switch (type) {
		case Utils.NETWORK_2G: // 2g网络
			for (int i = 0; i < models.size(); i++) {
				String tmpNet = models.get(i).net;

				if (!TextUtils.isEmpty(tmpNet) && !tmpNet.contains("2g")) {
					models.remove(i);
					// Steps back so that the element shifted into index i by the removal is
					// checked too.
					i--;
				}
			}
			break;

		case Utils.NETWORK_3G: // 3g网络
			for (int i = 0; i < models.size(); i++) {
				String tmpNet = models.get(i).net;

				if (!TextUtils.isEmpty(tmpNet) && !tmpNet.contains("3g")) {
					models.remove(i);
					i--;
				}
			}
			break;

		case Utils.NETWORK_4G: // 4g网络
			for (int i = 0; i < models.size(); i++) {
				String tmpNet = models.get(i).net;

				if (!TextUtils.isEmpty(tmpNet) && !tmpNet.contains("4g")) {
					models.remove(i);
					i--;
				}
			}
			break;

		default:
			break;
		}

		// adapter stays null when no entry survives, which turns reloadData into a no-op.
		if (models != null && !models.isEmpty()) {
			adapter = new SpecialTypeAdapter(models, getActivity());
			lvSpecialType.setVisibility(View.VISIBLE);
			lvSpecialType.setAdapter(adapter);
		} else {
			mNoDataLayout.setVisibility(View.VISIBLE);
		}
	}

	private void initListener() {
		lvSpecialType.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes the adapter's data, which starts out as models.
				app = adapter.getData().get(position);
				executeEvent();
			}
		});

		lvSpecialType.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					Intent intent = new Intent();
					intent.setAction("com.telnono.flashlight.menushow");
					// Status 0 is the default and is replaced only when the last row is fully in
					// view.
					intent.putExtra("status", 0);
					// status 1 when the last item is fully shown at the bottom of the screen
					if (view.getLastVisiblePosition() == view.getCount() - 1) {
						View lastItem = view.getChildAt(view.getChildCount() - 1);

						int[] position = new int[2];
						lastItem.getLocationOnScreen(position);

						// The last row counts as fully shown only when its top on screen equals
						// the screen height minus its layout height. For example, a 1920-pixel
						// screen and a 160-pixel row need a top of exactly 1760.
						int showAllY = Utils.getScreenHeight(getActivity()
								.getResources())
								- lastItem.getLayoutParams().height;
						if (showAllY == position[1]) {
							intent.putExtra("status", 1);
						}
					} else {
						intent.putExtra("status", 0);
					}

					// Sent once each time scrolling comes to rest; other scroll states send
					// nothing.
					getActivity().sendBroadcast(intent);
					break;

				default:
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
	}

	private void executeEvent() {
		// The checks run in order: a missing download address, no network (APN type -1), Wi-Fi,
		// which downloads at once, and otherwise a mobile connection, which looks at existing
		// downloads first.
		if (TextUtils.isEmpty(app.appdown)) {
			Toast.makeText(getActivity(), "下载地址不可用", Toast.LENGTH_SHORT).show();
		} else if (Utils.getAPNType(getActivity()) == -1) {
			Toast.makeText(getActivity(), "网络未连接", Toast.LENGTH_SHORT).show();
		} else if (Utils.getAPNType(getActivity()) == ConnectivityManager.TYPE_WIFI) {
			doDownload();
		} else {
			HashMap<String, Integer> map = new HashMap<String, Integer>();
			DownloadManager.Query query = new DownloadManager.Query();
			query.setOnlyIncludeVisibleInDownloadsUi(true);

			Cursor c = null;
			try {
				map = new HashMap<String, Integer>();
				DownloadManager downloadmanager = new DownloadManager(
						getActivity().getContentResolver(), getActivity()
								.getPackageName());
				// Rows come newest first by _id, so the first row seen for a package is its latest
				// download.
				c = downloadmanager.query(query.orderBy("_id", DownloadManager.ORDER_DESCENDING));

				if (c.moveToFirst()) {
					int count = 0;
					do {
						String packageName = c.getString(c.getColumnIndexOrThrow("package_name"));
						int pStatus = c.getInt(c.getColumnIndexOrThrow("status"));
						System.out.println("packageName: " + packageName + ", " + pStatus);
						if (TextUtils.isEmpty(packageName)) {
							// Rows without a package name get numbered placeholder keys, so they
							// never merge with each other.
							packageName = "null package name " + (count++);
						}
						// newest first: a repeated package keeps its newest row's status
						if (!map.containsKey(packageName)) {
							map.put(packageName, pStatus);
						}
					} while (c.moveToNext());
				}
				System.out.println(map);

				// An entry that already has a download row only gets a status toast and never
				// starts a second download, unless that download failed; statuses other than 1, 2, 4
				// and 8 show nothing.
				if (map.containsKey(this.app.applink)
						&& map.get(this.app.applink) != DownloadManager.STATUS_FAILED) {
					switch (map.get(this.app.applink)) {
					case DownloadManager.STATUS_PENDING:
					case DownloadManager.STATUS_RUNNING:
						Toast.makeText(getActivity(), "正在下载...",
								Toast.LENGTH_SHORT).show();

						break;
					case DownloadManager.STATUS_PAUSED:
						Toast.makeText(getActivity(), "正在下载...",
								Toast.LENGTH_SHORT).show();

						break;
					case DownloadManager.STATUS_SUCCESSFUL:
						// 下载完成
						Toast.makeText(getActivity(),
								this.app.appname + "已下载完成",
								Toast.LENGTH_SHORT).show();
						break;
					default:
						break;
					}
					return;
				}

				// Reached when the entry has no download row or its latest row failed; the
				// download starts only after the user confirms.
				new AlertDialog.Builder(getActivity())
						.setTitle("温馨提示")
						.setMessage("确定使用手机流量下载？")
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										doDownload();

										dialog.dismiss();
									}
								}).show();
			} catch (Exception ex) {
				// Any failure while querying or building the dialog is logged, and the tap has no
				// further effect.
				Log.e("DownloadManager", String.valueOf(ex.getMessage()));
				ex.printStackTrace();
			} finally {
				// Runs on every exit, including the early return after a status toast, so an
				// opened cursor is closed.
				map.clear();
				if (c != null) {
					c.close();
				}
			}
		}
	}

	private void doDownload() {
		// For this one applink value, a flag is stored in the private "lcukydraw" preferences
		// before the download starts; commit writes it synchronously.
		if (app.applink.equals("com.tqkj.shenzhi")) { // 神指
			SharedPreferences preferences = getActivity()
					.getSharedPreferences("lcukydraw", Context.MODE_PRIVATE);
			preferences.edit()
					.putBoolean("shenzhi_download", true)
					.commit();
		}
		
		TorchApplication.startDownload(app);
	}
}
