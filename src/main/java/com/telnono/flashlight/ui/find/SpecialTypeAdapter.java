/*
 * Feeds a list of Recommend entries as full-screen-width image rows, each half as tall as it is
 * wide, with pictures loaded by Universal Image Loader. updateData reloads the rows from TorchDAO
 * for FIND_TYPE_3_CID, drops the first one and filters the rest by the current mobile network type
 * before refreshing the view. Row views are recycled through a ViewHolder kept in the view tag.
 */
package com.telnono.flashlight.ui.find;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.telnono.flashlight.R;
import com.telnono.flashlight.model.Recommend;
import com.telnono.flashlight.ui.BaseActivity;
import com.telnono.flashlight.util.ObjectFactory;
import com.telnono.flashlight.util.Utils;

import java.util.List;

public class SpecialTypeAdapter extends BaseAdapter {

	private List<Recommend> apps;
	private Context context;
	DisplayImageOptions options;
	private int itemWidth;

	public SpecialTypeAdapter(List<Recommend> apps, Context context) {
		this.apps = apps;
		this.context = context;
		// The same placeholder is shown while loading, for an empty URI and on failure; bitmaps
		// are cached in memory and on disc as RGB_565.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.dialog_card_img)
				.showImageForEmptyUri(R.drawable.dialog_card_img)
				.showImageOnFail(R.drawable.dialog_card_img)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		// The width comes from the screen, not the parent, so every row spans the full screen.
		itemWidth = Utils.getScreenWidth(context.getResources());
	}

	public List<Recommend> getData() {
		return apps;
	}

	public void updateData() {
		// This empties the list the caller passed in, and getData returned, before a new list
		// replaces it.
		apps.clear();
		apps = ObjectFactory.getInstance().getTorchDAO(context).queryAppByCid(BaseActivity.FIND_TYPE_3_CID);
		// The first row of the query is dropped, as in SpecialTypeFragment; an empty result is left
		// as is.
		if (!apps.isEmpty()) {
			apps.remove(0);
		}
		int netType = Utils.getNetWorkType(context);
		switch (netType) {
		case Utils.NETWORK_2G:
			// A row whose net field is set but lacks "2g" is removed, while rows with an empty net
			// field are kept for any type. The i-- re-checks the element shifted into that slot:
			// for [a "2g", b "3g", c ""], b is removed and then c is checked and kept.
			for (int i = 0; i < apps.size(); i++) {
				String net = apps.get(i).net;
				if (!TextUtils.isEmpty(net) && !net.contains("2g")) {
					apps.remove(i);
					i--;
				}
			}
			break;
		case Utils.NETWORK_3G:
			for (int i = 0; i < apps.size(); i++) {
				String net = apps.get(i).net;
				if (!TextUtils.isEmpty(net) && !net.contains("3g")) {
					apps.remove(i);
					i--;
				}
			}
			break;
		case Utils.NETWORK_4G:
			for (int i = 0; i < apps.size(); i++) {
				String net = apps.get(i).net;
				if (!TextUtils.isEmpty(net) && !net.contains("4g")) {
					apps.remove(i);
					i--;
				}
			}
			break;
		// Other network types keep every row.
		default:
			break;

		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return apps.size();
	}

	@Override
	public Recommend getItem(int position) {
		return apps.get(position);
	}

	@Override
	public long getItemId(int position) {
		return apps.get(position).iconid;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// check if the view already exists, if so there's no need to inflate
		// nor to findViewById
		View v = convertView;
		ViewHolder viewHolder;
		if (null == v) {
			viewHolder = new ViewHolder();
			// Inflating against the parent without attaching gives the view layout params, so they
			// can be adjusted just below.
			v = LayoutInflater.from(context).inflate(R.layout.item_special_type, parent, false);
			viewHolder.ivSpecialImg = (ImageView) v.findViewById(R.id.ivSpecialImg);
			ViewGroup.LayoutParams params = v.getLayoutParams();
			params.width = itemWidth;
			// A 1080-pixel screen gives rows 1080 wide and 540 high.
			params.height = itemWidth / 2;
			v.setLayoutParams(params);
		} else {
			viewHolder = (ViewHolder) v.getTag();
		}
		ImageLoader.getInstance().displayImage(apps.get(position).appicon, viewHolder.ivSpecialImg, options);
		// The holder is stored on every call, so a recycled view always carries one.
		v.setTag(viewHolder);
		return v;
	}

	class ViewHolder {
		private ImageView ivSpecialImg;
	}

}
