/*
 * Backs a grid of recommended apps for one category id. updateData reloads entries from TorchDAO
 * and filters them by current network type, by their appicon field and by whether the package is
 * already installed, then refreshes the grid. getView sizes each tile from the screen width and
 * binds its name, icon and badge. The download button checks the URL and the connection before
 * starting a download, and a tap on the tile opens DownloadDialog tagged with an event string
 * chosen from the category id.
 */
package com.telnono.flashlight.ui.find;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.telnono.flashlight.R;
import com.telnono.flashlight.model.Recommend;
import com.telnono.flashlight.ui.BaseActivity;
import com.telnono.flashlight.ui.TorchApplication;
import com.telnono.flashlight.util.TorchDAO;
import com.telnono.flashlight.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class ImageAdapter extends BaseAdapter {
	private Context mContext;
	private TorchDAO torchDAO;
	List<Recommend> recommends;
	/**
	 * Holds the same object as mContext; both are used.
	 */
	Context context;
	private float itemWidth;
	private float itemHeight;
	private float iconWidth;
	private DisplayImageOptions options;
	/**
	 * Stays null when cid matches none of the three known ids, and is passed to DownloadDialog as
	 * is.
	 */
	private String event;
	private int cid;

	public ImageAdapter(List<Recommend> recommends, Context context, int cid) {
		mContext = context;
		torchDAO = new TorchDAO(context);
		this.recommends = recommends;
		this.cid = cid;
		this.context = context;
		// Sizes scale from a 720-pixel-wide design. On a 720-px screen, a tile is 165 by 265 and
		// the icon is 121 by 121.
		itemWidth = Utils.getScreenWidth(context.getResources()) * 165 / 720;
		itemHeight = itemWidth * 265 / 165;
		iconWidth = Utils.getScreenWidth(context.getResources()) * 121 / 720;
		// One placeholder drawable covers loading, empty URI and failure. Images are cached in
		// memory and on disk and decoded as RGB_565.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_find_icon_bg)
				.showImageForEmptyUri(R.drawable.ic_find_icon_bg)
				.showImageOnFail(R.drawable.ic_find_icon_bg).cacheInMemory(true)
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		switch (cid) {
		case BaseActivity.FIND_TYPE_1_CID:
			event = "left-DL";
			break;
		case BaseActivity.FIND_TYPE_2_CID:
			event = "middle-DL";
			break;
		case BaseActivity.MAIN_LEFT_CID:
			event = "HMleft-DL";
			break;
		default:
			break;
		}
	}

	@Override
	public int getCount() {
		// A null list counts as empty; getItem has no such guard.
		return recommends == null ? 0 : recommends.size();
	}

	@Override
	public Object getItem(int position) {
		return recommends.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Clears and refills the list given to the constructor in place, so any other holder of that
	 * list sees the new contents.
	 */
	public void updateData() {
		recommends.clear();
		// A copy, so removals during filtering touch only this list and not the DAO result.
		List<Recommend> models = new ArrayList<Recommend>();
		models.addAll(torchDAO.queryAppByCid(cid));
		String state;
		int netState = Utils.getNetWorkType(mContext);
		// 按当前网络类型过滤不支持的应用
		switch (netState) {
		case Utils.NETWORK_4G:
			// Entries with an empty net value are kept, and others must contain the network token.
			// On 4G, "3g,4g" stays and "2g" is removed. The i-- step makes sure the element that
			// shifts into slot i is not skipped.
			for (int i = 0; i < models.size(); i++) {
				state = models.get(i).net;
				if (!TextUtils.isEmpty(state)) {
					if (!state.contains("4g")) {
						models.remove(i);
						i--;
					}
				}
			}
			break;
		case Utils.NETWORK_3G:
			for (int i = 0; i < models.size(); i++) {
				state = models.get(i).net;
				if (!TextUtils.isEmpty(state)) {
					if (!state.contains("3g")) {
						models.remove(i);
						i--;
					}
				}
			}
			break;
		case Utils.NETWORK_2G:
			for (int i = 0; i < models.size(); i++) {
				state = models.get(i).net;
				if (!TextUtils.isEmpty(state)) {
					if (!state.contains("2g")) {
						models.remove(i);
						i--;
					}
				}
			}
			break;
		// Any other network type leaves the list unfiltered.
		default:

			break;
		}
		List<Recommend> apps = new ArrayList<Recommend>();
		// Keeps only entries whose appicon is null, empty or ends with the none.png path. All
		// other entries are dropped here.
		for (int i = 0; i < models.size(); i++) {
			if (models.get(i).appicon == null
					|| models.get(i).appicon.equals("")
					|| models.get(i).appicon.endsWith("/app/pic/none.png")) {
				apps.add(models.get(i));
			}
		}
		// 去掉已安装的应用
		for (int i = 0; i < apps.size(); i++) {
			// Entries whose package is already installed are skipped.
			if (!hasApp(apps.get(i).applink)) {
				recommends.add(apps.get(i));
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder viewHolder;
		View view;
		final Recommend recommend = (Recommend) getItem(position);
		if (convertView == null) {
			view = LayoutInflater.from(context).inflate(
					R.layout.item_grid_apps, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.layout360 = (LinearLayout) view
					.findViewById(R.id.layout_360);
			viewHolder.iv360 = (ImageView) view.findViewById(R.id.iv_360);
			viewHolder.rlGrid = (RelativeLayout) view.findViewById(R.id.grid);
			viewHolder.ivIcon = (ImageView) view.findViewById(R.id.icon);
			viewHolder.tvName = (TextView) view.findViewById(R.id.name);
			viewHolder.tvDownload = (TextView) view.findViewById(R.id.download);
			viewHolder.ivHot = (ImageView) view.findViewById(R.id.hot);
			// Sizing runs only for newly inflated views; recycled views keep the sizes set when
			// they were created. The inflate call with a parent but no attach gives the view
			// layout params to edit.
			ViewGroup.LayoutParams params = view.getLayoutParams();
			params.width = (int) itemWidth;
			params.height = (int) itemHeight;
			view.setLayoutParams(params);
			params = viewHolder.ivIcon.getLayoutParams();
			params.height = (int) iconWidth;
			params.width = (int) iconWidth;
			viewHolder.ivIcon.setLayoutParams(params);
			viewHolder.ivIcon.setScaleType(ImageView.ScaleType.FIT_XY);
		} else {
			view = convertView;
			viewHolder = (ViewHolder) view.getTag();
		}
		if (position != recommends.size()) {
			// Visibility is reset on each bind so that recycled views show the grid tile.
			viewHolder.layout360.setVisibility(View.GONE);
			viewHolder.rlGrid.setVisibility(View.VISIBLE);
			viewHolder.tvName.setText(recommend.appname);
			// With no icon URL, the placeholder is decoded directly instead of going through the
			// image loader.
			if (recommend.icon == null) {
				Bitmap bitmap = BitmapFactory.decodeResource(
						context.getResources(), R.drawable.ic_find_icon_bg);
				viewHolder.ivIcon.setImageBitmap(bitmap);
			} else {
				ImageLoader.getInstance().displayImage(recommend.icon,
						viewHolder.ivIcon, options);
			}
			// sign 1 and sign 2 pick different badge drawables. Any other value hides the badge,
			// which also clears a badge left on a recycled view.
			if (recommend.sign == 1) {
				viewHolder.ivHot.setVisibility(View.VISIBLE);
				viewHolder.ivHot.setImageResource(R.drawable.ic_hot);
			} else if (recommend.sign == 2) {
				viewHolder.ivHot.setVisibility(View.VISIBLE);
				viewHolder.ivHot.setImageResource(R.drawable.ic_fine);
			} else {
				viewHolder.ivHot.setVisibility(View.GONE);
			}
			viewHolder.tvDownload.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Order matters: a missing URL is reported before network state, and a Wi-Fi
					// connection downloads straight away. Any other connected type asks for
					// confirmation first.
					if (TextUtils.isEmpty(recommend.appdown)) {
						Toast.makeText(context, "下载地址不可用", Toast.LENGTH_SHORT)
								.show();
					} else if (Utils.getAPNType(context) == -1) {
						Toast.makeText(context, "网络未连接", Toast.LENGTH_SHORT)
								.show();
					} else if (Utils.getAPNType(context) == ConnectivityManager.TYPE_WIFI) {
						doDownload(recommend);
					} else {
						// On a non-Wi-Fi connection, the download starts only from the positive
						// button; the negative button just closes the dialog.
						new AlertDialog.Builder(context)
								.setTitle("温馨提示").setMessage("确定使用手机流量下载？")
								.setNegativeButton("取消", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
								.setPositiveButton("确定", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										doDownload(recommend);
										dialog.dismiss();
									}
								}).show();
					}
				}

			});
			// Replaced on every bind, so the dialog opens for the item at this position.
			viewHolder.rlGrid.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					DownloadDialog dialog = new DownloadDialog(context,
							recommend, event, false);
					dialog.show();
				}
			});
		}
		// Stores the holder on every bind so the next recycling of this view can read it back.
		view.setTag(viewHolder);
		return view;
	}

	private void doDownload(Recommend recommend) {
		// For this one package, a boolean is written to preferences before the download starts;
		// commit writes it synchronously.
		if (recommend.applink.equals("com.tqkj.shenzhi")) {
			SharedPreferences preferences = context.getSharedPreferences(
					"lcukydraw", Context.MODE_PRIVATE);
			preferences.edit().putBoolean("shenzhi_download", true)
					.commit();
		}
		TorchApplication.startDownload(recommend);
	}

	private boolean hasApp(String app) {
		boolean isExist = false;
		try {
			PackageManager pm = context.getPackageManager();
			// getPackageInfo throws NameNotFoundException for a package that is not installed, and
			// the catch turns that into false.
			PackageInfo info = pm.getPackageInfo(app, 0);
			if (info != null) {
				isExist = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			isExist = false;
		}
		return isExist;
	}

	/**
	 * layout360 and rlGrid are toggled in getView; iv360 is looked up but not otherwise used in
	 * this class.
	 */
	private class ViewHolder {
		LinearLayout layout360;
		ImageView iv360;
		RelativeLayout rlGrid;
		ImageView ivIcon;
		TextView tvName;
		TextView tvDownload;
		ImageView ivHot;
	}

}
