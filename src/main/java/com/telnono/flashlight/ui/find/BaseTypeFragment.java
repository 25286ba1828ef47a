/*
 * Shows one category of recommended apps, chosen by mCid, as a rotating banner above a four-column
 * grid. initData loads the category from TorchDAO and drops entries whose net tags do not match
 * the current mobile network. Entries with a real icon become banners, and the rest fill the grid
 * unless already installed. The banner list goes through handlerbranner, which builds the
 * BannerAdapter and dot indicators and starts viewpagerrunable. That runnable advances the page
 * every four seconds until onPause stops it. A package-install receiver refreshes the grid
 * adapter, and a grid scroll listener broadcasts whether the bottom of the grid is reached.
 */
package com.telnono.flashlight.ui.find;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.telnono.flashlight.R;
import com.telnono.flashlight.model.Recommend;
import com.telnono.flashlight.ui.BaseActivity;
import com.telnono.flashlight.util.TorchDAO;
import com.telnono.flashlight.util.Utils;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
public class BaseTypeFragment extends Fragment {

	private int mCid;
	private List<Recommend> apps;
	private DisplayImageOptions options;
	private LinearLayout mNoDataLayout;
	
	
	private RelativeLayout mBannerLayout;
	private LinearLayout mBannerIndicator;
	private FreeViewPager mBannerViewPager;
	private int mViewpagerPosition = 0;
	private GridView mGridView;
	private float itemWidth;
	private TorchDAO torchDAO;
	private List<Recommend> models;
	private List<Recommend> banners;
	private ImageAdapter adapter;
	private List<View> listpoint = new ArrayList<View>();
	private List<Recommend> showApps;

	private BroadcastReceiver installReceiver = new BroadcastReceiver() {
		// Length of the "package:" prefix of the intent's data string, so substring(8) of
		// "package:a.b" yields "a.b".
		private static final int PACKAGE_NAME_START_INDEX = 8;

		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
				String pkName = intent.getDataString();
				if (null != pkName && pkName.length() > PACKAGE_NAME_START_INDEX) {
					// The extracted name is only logged; the grid refresh does not depend on which
					// package arrived.
					String packageName = pkName.substring(PACKAGE_NAME_START_INDEX);
					System.out.println("安装了:" + packageName + "包名的程序");
					if (adapter != null) {
						adapter.updateData();
					}
				}
			}
		}
	};

	/**
	 * No-argument form lets the system recreate the fragment; mCid then comes back from the saved
	 * bundle in onCreate.
	 */
	public BaseTypeFragment() {
	}

	public BaseTypeFragment(int cid) {
		mCid = cid;
	}

	/**
	 * Safe to call before the view exists, since it does nothing until initData has built the
	 * adapter.
	 */
	public void reloadData() {
		if (adapter != null) {
			adapter.updateData();
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			mCid = savedInstanceState.getInt("cid");
		}
	}

	public void onResume() {
		super.onResume();

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addDataScheme("package");
		// Registered on each resume and unregistered only in onDestroy.
		getActivity().registerReceiver(installReceiver, filter);
		// restarts the banner rotation that onPause stopped
		if (banners != null && banners.size() > 1) {
			handlerbranner.removeCallbacks(viewpagerrunable);
			handlerbranner.postDelayed(viewpagerrunable, 4000);
		}
	}

	public void onDestroy() {
		super.onDestroy();
		// The catch absorbs the exception unregisterReceiver throws when the receiver is not
		// registered.
		try {
			getActivity().unregisterReceiver(installReceiver);
		} catch (Exception e) {
		// skip
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null) {
			return null;
		}
		View view = inflater.inflate(R.layout.pager_find_type, container, false);
		mNoDataLayout = (LinearLayout) view.findViewById(R.id.nodata);
		mBannerViewPager = (FreeViewPager) view.findViewById(R.id.banner_viewpager);
		mBannerIndicator = (LinearLayout) view.findViewById(R.id.bannerpoints);
		mBannerLayout = (RelativeLayout) view.findViewById(R.id.branner);
		mGridView = (GridView) view.findViewById(R.id.gridview);
		return view;
	}
	

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initData();
		initListener();
	}

	private void initData() {
		models = new ArrayList<Recommend>();
		torchDAO = new TorchDAO(getActivity());
		models.addAll(torchDAO.queryAppByCid(mCid));
		// An empty category skips all banner and grid setup and only shows the no-data layout.
		if (!models.isEmpty()) {
		
		int netType = Utils.getNetWorkType(getActivity());
		int i;
		// On 2G, 3G or 4G, entries whose net tag is non-empty and lacks the matching text are
		// dropped, so "3g,4g" is removed on 2G but kept on 4G. Empty tags and other network types
		// keep everything.
		switch (netType) {
		case Utils.NETWORK_2G:
			for (int j = 0; j < models.size(); j++) {
				String net = models.get(j).net;
				if (!TextUtils.isEmpty(net) && !net.contains("2g")) {
					// Stepping j back after removal re-checks the element that has shifted into
					// slot j.
					models.remove(j);
					j--;
				}
			}
			break;
		case Utils.NETWORK_3G:
			for (int j = 0; j < models.size(); j++) {
				String net = models.get(j).net;
				if (!TextUtils.isEmpty(net) && !net.contains("3g")) {
					models.remove(j);
					j--;
				}
			}
			break;
		case Utils.NETWORK_4G:
			for (int j = 0; j < models.size(); j++) {
				String net = models.get(j).net;
				if (!TextUtils.isEmpty(net) && !net.contains("4g")) {
					models.remove(j);
					j--;
				}
			}
			break;
		default:
			break;
		}
		apps = new ArrayList<Recommend>();
		banners = new ArrayList<Recommend>();
		for (i = 0; i < models.size(); i++) {
			// Icons ending in the none.png placeholder path count as having no banner image, so
			// those entries and ones with no icon go to the grid.
			if(models.get(i).appicon!=null&&!models.get(i).appicon.equals("")){
				if(!models.get(i).appicon.endsWith("/app/pic/none.png"))
				{
					banners.add(models.get(i));
				}else{
					apps.add(models.get(i));
				}
			}else{
				apps.add(models.get(i));
			}
		}
	
		if (banners == null || banners.isEmpty()) {
			mBannerViewPager.setVisibility(View.GONE);
		}else{
			// Sent as a message, so the banner setup runs after initData returns, by which point
			// options below has been built for BannerAdapter to use.
			Message msg = new Message();
			msg.obj = banners;
			handlerbranner.sendMessage(msg);
		}
		ViewGroup.LayoutParams bannerParams = mBannerViewPager.getLayoutParams();
 		// Pager height is 30% of screen width, e.g. 216 px on a 720 px screen.
 		bannerParams.height = (int) (getResources().getDisplayMetrics().widthPixels * 0.3);
 		mBannerViewPager.setLayoutParams(bannerParams);
 		mBannerViewPager.setOffscreenPageLimit(1);
 		 
 	
		// Scales a 165 px column on a 720 px-wide reference, e.g. about 247 px on a 1080 px
		// screen.
		itemWidth = Utils.getScreenWidth(getResources()) * 165 / 720;
		mGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		mGridView.setColumnWidth((int) itemWidth);
		mGridView.setNumColumns(4);
		options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
		.showImageOnLoading(R.drawable.img_banner_default)
				.build();
				
		// Installed apps are left out of the grid, and the install receiver later calls updateData
		// on the adapter.
		showApps = new ArrayList<Recommend>();
		for (i = 0; i < apps.size(); i++) {
			if (!hasApp(apps.get(i).applink)) {
				showApps.add(apps.get(i));
			}
		}
		adapter = new ImageAdapter(showApps, getActivity(),mCid);
		mGridView.setAdapter(adapter);
		}else{
			mNoDataLayout.setVisibility(View.VISIBLE);
		}
	}

	private void initListener() {

		mBannerViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
				// Storing the page the user reached lets the auto-rotation continue from there
				// instead of jumping back.
				mViewpagerPosition = arg0;

				for (int i = 0; i < banners.size(); i++) {
					// Dots exist only when there are two or more banners, so with one banner this
					// check skips all indicator work.
					if (listpoint != null && listpoint.size() > 0) {
						ImageView button = (ImageView) listpoint.get(i);
						// The pager position can be huge because of the wrapping count, so the
						// modulo maps it to a dot index, e.g. position 5 with 3 banners lights dot
						// 2.
						if (i == arg0 % banners.size()) {
							button.setBackgroundResource(R.drawable.banner_op_select);
						} else {
							button.setBackgroundResource(R.drawable.banner_op_normal);
						}

					}

				}

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
		mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					Intent intent = new Intent();
					intent.setAction("com.telnono.flashlight.menushow");
					intent.putExtra("status", 0);
					// Status 1 is sent only when the last item is visible and its top sits exactly
					// one item height above the screen bottom; otherwise status 0 goes out.
					if (view.getLastVisiblePosition() == view.getCount() - 1) {
						View lastItem = view.getChildAt(view.getChildCount() - 1);
						int[] location = new int[2];
						lastItem.getLocationOnScreen(location);
						int showAllY = Utils.getScreenHeight(getActivity().getResources()) - lastItem.getLayoutParams().height;
						if (showAllY == location[1]) {
							intent.putExtra("status", 1);
						}
					} else {
						intent.putExtra("status", 0);
					}
					// Sent once per stop of scrolling, never during the fling itself.
					getActivity().sendBroadcast(intent);
				}

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				
			}

		});
	}

	/**
	 * Runs on the main thread, so it can touch views; the banner frame is resized to screen width
	 * divided by 4.5, e.g. 160 px on a 720 px screen.
	 */
	private Handler handlerbranner = new Handler() {

		public void handleMessage(Message msg) {
			ViewGroup.LayoutParams params = mBannerLayout.getLayoutParams();
			params.height = (int) (Utils.getScreenWidth(getResources()) / 4.5);
			mBannerLayout.setLayoutParams(params);
			params = mBannerViewPager.getLayoutParams();
			params.width = ViewGroup.LayoutParams.MATCH_PARENT;
			mBannerViewPager.setLayoutParams(params);
			banners = (List<Recommend>) msg.obj;
			// Analytics tag for download dialogs, chosen by category id; other categories pass an
			// empty string.
			String event = "";
			if (mCid == BaseActivity.FIND_TYPE_1_CID) {
				event = "left-DL";
			} else if (mCid == BaseActivity.FIND_TYPE_2_CID) {
				event = "middle-DL";
			}
			mBannerViewPager.setOffscreenPageLimit(1);
			mBannerViewPager.setAdapter(new BannerAdapter(getActivity(), banners, options, event));
			if (banners.size()> 1) {
				// a recreated view starts its dots anew
				listpoint.clear();
				for (int i = 0; i < banners.size(); i++) {
					ImageView button = new ImageView(getActivity());
					LinearLayout.LayoutParams paramsbanner = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					paramsbanner.setMargins(5, 0, 5, 0);
					if (i == 0) {
						button.setBackgroundResource(R.drawable.banner_op_select);
					} else {
						button.setBackgroundResource(R.drawable.banner_op_normal);
					}
					button.setLayoutParams(paramsbanner);
					listpoint.add(button);
					mBannerIndicator.addView(button);
				}
				// Removing first keeps a single rotation chain even when onResume has already
				// posted one.
				handlerbranner.removeCallbacks(viewpagerrunable);
				handlerbranner.postDelayed(viewpagerrunable, 4000);
			}
		}
	};

	/**
	 * Re-posts itself, so it rotates forever while posted; onPause breaks the chain with
	 * removeCallbacks.
	 */
	private Runnable viewpagerrunable = new Runnable() {

		@Override
		public void run() {
			mViewpagerPosition++;
			mBannerViewPager.setCurrentItem(mViewpagerPosition);
			handlerbranner.postDelayed(this, 4000);
		}
	};

	@Override
	public void onPause() {
		super.onPause();
		// 停止广告栏轮换
		handlerbranner.removeCallbacks(viewpagerrunable);

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("cid", mCid);
	}

	/**
	 * applink is used as the package name; a NameNotFoundException leaves packageInfo null, so the
	 * result is false.
	 */
	private boolean hasApp(String packageName) {
		PackageInfo packageInfo = null;
		try {
			packageInfo = getActivity().getPackageManager().getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		return packageInfo != null;
	}
}
