/*
 * Builds one pager page as a grid of recommended items: the constructor sizes cells from screen
 * width, init inflates the grid and builds image options, and setData binds a list to both an
 * adapter and a click handler. A click first tries to launch an installed package named by
 * applink, then an activity class named by intentUrl, and otherwise opens a download dialog. Cell
 * width must be known before init runs, since the grid columns and every cell's views are sized
 * from it.
 */
package com.telnono.flashlight.ui.find;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.telnono.flashlight.R;
import com.telnono.flashlight.model.Recommend;
import com.telnono.flashlight.util.Utils;

import java.util.List;

public class ViewPagerItemView extends FrameLayout {
	private GridView mGridView;
	private int imageWidth;
	DisplayImageOptions options;
	Context context;

	/**
	 * Cell width is a fraction of the screen width from Utils, with a smaller divisor on narrower
	 * screens: 480 gives 480/5.2 = 92, 720 gives 720/5.8 = 124, 1080 gives 1080/6 = 180, and the
	 * int cast truncates.
	 */
	public ViewPagerItemView(Context context) {
		super(context);
		
		this.context=context;
		if(Utils.getScreenWidth(getResources())<=480)
		{
			imageWidth =(int) (Utils.getScreenWidth(getResources())/5.2);
		}else if(Utils.getScreenWidth(getResources())>480 && Utils.getScreenWidth(getResources())<=720)
		{
			imageWidth =(int) (Utils.getScreenWidth(getResources())/5.8);
		}else if(Utils.getScreenWidth(getResources())>720)
		{
			imageWidth =Utils.getScreenWidth(getResources())/6;

		}
		// Runs after imageWidth is set, because init applies it as the grid's column width.
		init();
	}
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}
	private void init(){

		View view = LayoutInflater.from(getContext()).inflate(R.layout.find_viewpager_item, null);
		mGridView = (GridView) view.findViewById(R.id.gridview);
		// A transparent selector hides the grid's default pressed highlight.
		mGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));

		mGridView.setColumnWidth(imageWidth);

		// Screens up to 480 get four columns; every wider screen gets five.
		if (Utils.getScreenWidth(getResources()) <= 480) {
			mGridView.setNumColumns(4);
		} else if (Utils.getScreenWidth(getResources()) > 480 && Utils.getScreenWidth(getResources()) <= 720) {
			mGridView.setNumColumns(5);
		} else if (Utils.getScreenWidth(getResources()) > 720) {
			mGridView.setNumColumns(5);
		}
		addView(view);
		// Used by the adapter's remote icon loads and passed to the download dialog; RGB_565 uses
		// two bytes per pixel and drops alpha.
		options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
   
	}
	/**
	 * Replaces both the click handler and the adapter; both read the same list, so a clicked
	 * position indexes the same row the adapter drew.
	 */
	public void setData( final List<Recommend> recommends){

		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				Recommend model = recommends.get(position);

				// An installed app named by applink takes priority, and launching it ends the
				// click.
				if (runApp(model.applink)) {
					return;
				}

				if (!TextUtils.isEmpty(model.intentUrl)) {
					Class<?> clazz = null;
					try {
						// intentUrl is loaded as a class name; if loading fails the click does
						// nothing further.
						clazz = Class.forName(model.intentUrl);
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
					if (clazz != null) {
						Intent intent = new Intent(context, clazz);
						// For the item whose appname equals this fixed label, the entry with id
						// "18" is looked up in the same list and attached as extra "szqd"; if none
						// matches, the extra is null.
						if(model.appname.equals("有奖活动"))
						{
							Recommend recommend=null;
							for(Recommend model1:recommends)
							{
								if("18".equals(model1.id))
								{
									recommend=model1;
									break;
								}
							}
							intent.putExtra("szqd", recommend);

						}
						context.startActivity(intent);

					}
				} else {
					// With no launched app and no intentUrl, the item is offered through a
					// download dialog that reuses the shared image options.
					DownloadDialog dialog = new DownloadDialog(context, model, options);
					dialog.show(); //显示
				}

			}
		});
		ImageAdapter adapter = new ImageAdapter(recommends);
		mGridView.setAdapter(adapter);

	}
	private class ViewHolder{
		ImageView imageView;
		TextView textView;
		LinearLayout linearLayout;
	}
	public class ImageAdapter extends BaseAdapter{
		List<Recommend> recommends;
		public ImageAdapter(List<Recommend> recommends){
			this.recommends = recommends;
		}

		@Override
		public int getCount() {
			// A null list yields an empty grid instead of failing.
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			View view = convertView;
			Recommend recommend = (Recommend) getItem(position);
			// New rows are built once and their views cached in a ViewHolder tag; recycled rows
			// reuse them, so background and sizing are set only here.
			if (view == null) {
				viewHolder = new ViewHolder();
				view = LayoutInflater.from(getContext()).inflate(R.layout.item_grid_image, parent, false);
				viewHolder.imageView = (ImageView) view.findViewById(R.id.image);
				viewHolder.textView = (TextView) view.findViewById(R.id.content);
				viewHolder.linearLayout = (LinearLayout) view.findViewById(R.id.frame);

				viewHolder.linearLayout.setBackgroundResource(R.drawable.ic_find_icon_bg);

				android.view.ViewGroup.LayoutParams params = viewHolder.linearLayout.getLayoutParams();
				// Frame and image are both made square at imageWidth, matching the grid column
				// width.
				params.height = imageWidth;
				params.width = imageWidth;
				viewHolder.linearLayout.setLayoutParams(params);




				params = viewHolder.imageView.getLayoutParams();
				params.height = imageWidth;
				params.width = imageWidth;
				viewHolder.imageView.setLayoutParams(params);
				viewHolder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}

			viewHolder.textView.setText(recommend.appname);
			Bitmap bitmap = null;
			// Items with no appicon show a bundled drawable by iconid; the rest load the icon URL
			// through ImageLoader with memory and disc caching.
			if(recommend.appicon == null){

				bitmap = BitmapFactory.decodeResource(getResources(), recommend.iconid);
				viewHolder.imageView.setImageBitmap(bitmap);
			}else{

				ImageLoader.getInstance().displayImage(recommend.icon, viewHolder.imageView, options);
			}
			return view;
		}
	}
	/**
	 *
	 * @explain <p>启动的App</p>
	 */
	private boolean runApp(String packageName){
		// Returns true only when the package is found and its launch intent starts without an
		// exception; a missing package is logged and yields false, so the caller falls through to
		// its other options.
		PackageInfo pkinfo;
		try {
			pkinfo =context.getPackageManager().getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			pkinfo = null;
			e.printStackTrace();
		} 
		if(pkinfo != null){
			try{
				PackageManager pm = context.getPackageManager();
				Intent  intent = new Intent();
				intent=pm.getLaunchIntentForPackage(packageName);
				context.startActivity(intent);
				return true;
			}catch(Exception e){
			}
		}
		return false;
	}

}
