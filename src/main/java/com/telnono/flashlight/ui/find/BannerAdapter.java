/*
 * Supplies the banner pages for a ViewPager and starts the linked app when a banner is tapped. If
 * that app is not installed, a DownloadDialog is shown instead. Each tap is first reported to
 * Umeng analytics under the "banner-DJ" event with the app name. The event string given to the
 * constructor is passed on to the dialog.
 */
package com.telnono.flashlight.ui.find;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.telnono.flashlight.R;
import com.telnono.flashlight.model.Recommend;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages the banner images, with every view inflated up front, one per Recommend (two each when
 * there are just two, so the three pages the pager holds never share a view). With two or more
 * banners the count is Integer.MAX_VALUE and positions wrap by modulo, so paging seems endless.
 */
public class BannerAdapter extends PagerAdapter {

	/**
	 * Must be an Activity, because the constructor casts it to get a LayoutInflater and runApp
	 * starts activities from it.
	 */
	private Context mcontext;
	private View mview;
	private List<Recommend> rbanner = null ;
	private List<View> listv = new ArrayList<View>();
	public BannerAdapter(Context context, List<Recommend> recommendbanner, DisplayImageOptions options , final String event) {
		mcontext = context;
		rbanner = recommendbanner;
		
		 LayoutInflater mInflater = ((Activity)mcontext).getLayoutInflater();
		// With two banners, four views are made, showing banners 0,1,0,1 through i % size.
		int views = rbanner.size() == 2 ? 4 : rbanner.size();
		for(int i = 0;i<views;i++){
			mview=mInflater.inflate(R.layout.bannerimage, null);
			ImageView mimageview = (ImageView) mview.findViewById(R.id.imageViewbanner);
			// Final copy so each click listener keeps its own Recommend rather than the loop's
			// last one.
			final Recommend re = rbanner.get(i % rbanner.size());
			mimageview.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					MobclickAgent.onEvent(mcontext, "banner-DJ", re.appname);
					String packname = re.applink;
					// applink is treated as a package name here.
					boolean isApp = runApp(packname);
					if (isApp == false) {
						DownloadDialog dialog = new DownloadDialog(mcontext, re, event, true);
						dialog.show();
					}
					
				}
			});
			
			
			ImageLoader.getInstance().displayImage(re.appicon, mimageview, options);
			
			listv.add(mview);
		}
	}

	@Override
	public int getCount() {
		// One banner gives one fixed page and zero gives none; only two or more banners enable
		// wrapping.
		return  rbanner.size() > 1 ? Integer.MAX_VALUE : rbanner.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	/**
	 * Nothing is removed here, so every inflated view stays attached to the pager once added.
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Maps a large pager position back to a view index, e.g. with three views position 7
		// becomes 7 % 3 = 1.
		if (position >= listv.size()-1) {
				position = position % listv.size();
		}
		// Adding a view that is already attached throws, and the empty catch lets the same view be
		// returned again.
		try {
				((ViewPager) container).addView(listv.get(position), 0);
		} catch (Exception e) {
		}
		
		
		return listv.get(position);
		
	 }
	
	/**
	 * Returns true only if the package is installed and its launch intent started without an
	 * exception; any failure leaves false, so the caller shows the download dialog.
	 */
	private boolean runApp(String packageName) {
		boolean isApp = false;
		PackageInfo packageInfo = null;
		try {
			packageInfo = mcontext.getPackageManager().getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (packageInfo != null) {
			try {
				PackageManager pckMgr = mcontext.getPackageManager();
				Intent appStartIntent = new Intent();
				appStartIntent = pckMgr.getLaunchIntentForPackage(packageName);
				mcontext.startActivity(appStartIntent);
				isApp = true;
			} catch (Exception e) {
			}
		}
		return isApp;
	}
}
