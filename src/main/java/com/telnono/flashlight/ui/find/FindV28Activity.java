/*
 * Shows a discovery screen with three category tabs backed by a ViewPager and TypePagerAdapter, a
 * download button with a count badge, and a menu row that opens settings, theme, QR code,
 * eye-protection and incoming-call screens. initView must fill the view fields before initListener
 * and initData use them. initData first shows any category apps already stored through TorchDAO,
 * then, while TorchApplication.isFindLoaded is false, asks the torch task to fetch
 * recommendations, which arrive on handler. handler passes the list to dataTask on a single
 * background thread, which sorts and saves it and posts message 1 so the tabs are shown or
 * refreshed. Badge flags live in one SharedPreferences file written from both threads.
 */
package com.telnono.flashlight.ui.find;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telnono.flashlight.R;
import com.telnono.flashlight.model.MessageType;
import com.telnono.flashlight.model.Recommend;
import com.telnono.flashlight.ui.ShareTitleActivity;
import com.telnono.flashlight.ui.TorchApplication;
import com.telnono.flashlight.ui.download.DownloadActivity;
import com.telnono.flashlight.util.ObjectFactory;
import com.telnono.flashlight.util.TorchDAO;
import com.telnono.flashlight.util.Utils;
import com.tencent.tauth.Tencent;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FindV28Activity extends ShareTitleActivity implements View.OnClickListener {

	private AnimationSet animSet;
	private RotateAnimation rotateAnim;
	/**
	 * True once showContent has attached the adapter; afterwards a successful fetch takes the
	 * reloadContent path, and load failures no longer replace the content with the failure layout.
	 */
	private boolean isShow;
	/**
	 * Snapshot of the stored badge flag taken in initData; handler reads the preferences directly
	 * instead of this field.
	 */
	private boolean center_update;
	private boolean right_update;
	private Tencent mTencent;
	private ImageView mIvRightUpdate;
	private ImageView mIvCenterUpdate;
	private ImageView mIvThemeUpdate;
	private ImageView mIvProtectEyeUpdate;
	private ImageView mIvIncomingCallUpdate;


	public static final String SP_KEY_SHENZHI_DOWNLOAD = "shenzhi_download";
	public static final String SHENZHI_PACKAGE = "com.tqkj.shenzhi";
	private FrameLayout mLoadLayout;
	private ImageView mIvLoadRotate;
	private LinearLayout mLoadFailLayout;
	private FrameLayout mTypeTab;
	private TextView type1;
	private TextView type2;
	private TextView type3;
	/**
	 * Index of the selected tab, 0 to 2, matching ViewPager positions; it starts at 0 so
	 * showContent highlights the first tab.
	 */
	private int currIndex;
	private ArrayList<TextView> mTvTypes;
	/**
	 * A third of the screen width in pixels, so the cursor spans one tab and slides one width per
	 * page.
	 */
	private int cursorWidth;
	private ViewPager mViewPager;
	private TypePagerAdapter adapter;

	private RelativeLayout menuTheme;
	private RelativeLayout menuProtectedEye;
	private RelativeLayout menuIncomingCall;
	private LinearLayout menuSetting;
	private LinearLayout menuQrcode;
	private LinearLayout mMenuLayout;

	private SharedPreferences sharedPreferences;
	private TorchDAO torchDAO;
	private ImageView mIvCurcor;
	private PopupWindow mPopupWindow;
	private ImageView mIvDownload;
	/**
	 * 下载数字提示
	 */
	private TextView mTvDownloadingCount;

	/**
	 * Built once when the class loads, as the "/Download" folder under the external storage root.
	 */
	private static final String DOWNLOAD_FOLDER = Environment
			.getExternalStorageDirectory().getAbsolutePath() + "/Download";

	public static final String SP_XML_LUCKYDRAW = "lcukydraw";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_v28);

		// The folder is only created when external storage is mounted; the result of mkdirs is not
		// checked.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File savedir = new File(DOWNLOAD_FOLDER);
			if (!savedir.exists()) {
				savedir.mkdirs();
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void initView() {
		torchDAO = new TorchDAO(getApplicationContext());

		mIvDownload = (ImageView) findViewById(R.id.right);
		mTvDownloadingCount = (TextView) findViewById(R.id.downloading_count);

		mLoadLayout = (FrameLayout) findViewById(R.id.loading_layout);
		mIvLoadRotate = (ImageView) findViewById(R.id.iv_loading_rotate);
		mLoadFailLayout = (LinearLayout) findViewById(R.id.layout_load_fail);

		mTypeTab = (FrameLayout) findViewById(R.id.find_tab);
		type1 = (TextView) findViewById(R.id.type_1);
		type2 = (TextView) findViewById(R.id.type_2);
		type3 = (TextView) findViewById(R.id.type_3);
		// List order must match page positions, because the page listener and showContent index
		// these views by page number.
		mTvTypes = new ArrayList<TextView>();
		mTvTypes.add(type1);
		mTvTypes.add(type2);
		mTvTypes.add(type3);

		mIvCenterUpdate = (ImageView) findViewById(R.id.iv_center_update);
		mIvRightUpdate = (ImageView) findViewById(R.id.iv_right_update);

		mIvCurcor = (ImageView) findViewById(R.id.cursor);
		mViewPager = (ViewPager) findViewById(R.id.vPager);

		mIvThemeUpdate = (ImageView) findViewById(R.id.iv_theme_update);
		mIvProtectEyeUpdate = (ImageView) findViewById(R.id.iv_protect_eye_update);
		mIvIncomingCallUpdate = (ImageView) findViewById(R.id.iv_incomingCall_update);

		mMenuLayout = (LinearLayout) findViewById(R.id.find_menu_layout);
		menuSetting = (LinearLayout) findViewById(R.id.setting);
		menuTheme = (RelativeLayout) findViewById(R.id.theme);
		menuQrcode = (LinearLayout) findViewById(R.id.qrcode);
		menuProtectedEye = (RelativeLayout) findViewById(R.id.protect_eye);
		menuIncomingCall = (RelativeLayout) findViewById(R.id.incomingCall);
	}

	@Override
	protected void initListener() {
		for (int i = 0; i < mTvTypes.size(); i++) {
			mTvTypes.get(i).setOnClickListener(this);
		}

		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Offsets are computed before currIndex is overwritten; with a 1080-pixel screen,
				// cursorWidth is 360, so moving from page 0 to page 2 slides the cursor from x 0
				// to x 720.
				Animation animation = new TranslateAnimation(cursorWidth
						* currIndex, cursorWidth * position, 0, 0);
				currIndex = position;
				MobclickAgent.onEvent(FindV28Activity.this, "AdArea-click",
						mTvTypes.get(currIndex).getText().toString());
				for (int i = 0; i < mTvTypes.size(); i++) {
					if (i == currIndex) {
						mTvTypes.get(i).setTextColor(
								getResources().getColor(
										R.color.find_type_text_select_color));
					} else {
						mTvTypes.get(i).setTextColor(
								getResources().getColor(
										R.color.find_type_text_color));
					}
				}
				// 消除角标
				if (currIndex == 1) {
					// Committing false keeps the badge hidden on later launches until dataTask
					// sets the flag true again; page 0 has no badge.
					mIvCenterUpdate.setVisibility(View.GONE);
					sharedPreferences
							.edit()
							.putBoolean(
									"center_update",
									false).commit();
				} else if (currIndex == 2) {
					mIvRightUpdate.setVisibility(View.GONE);
					sharedPreferences
							.edit()
							.putBoolean(
									"right_update",
									false).commit();
				}
				// Fill-after keeps the cursor at the end offset; without it the cursor would snap
				// back to its layout position after the 300 ms slide.
				animation.setFillAfter(true);
				animation.setDuration(300);
				mIvCurcor.startAnimation(animation);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		menuSetting.setOnClickListener(this);
		menuTheme.setOnClickListener(this);
		menuQrcode.setOnClickListener(this);
		menuProtectedEye.setOnClickListener(this);
		menuIncomingCall.setOnClickListener(this);
		mLoadFailLayout.setOnClickListener(this);
		mIvDownload.setOnClickListener(this);
	}

	/**
	 * 基础应用列表
	 */
	private List<Recommend> recommends;

	@SuppressWarnings("deprecation")
	@Override
	protected void initData() {
		// Badge flags, the download count and the fetch time all share this one preferences file.
		sharedPreferences = getSharedPreferences(
				"last_fetch_time", Context.MODE_PRIVATE);

		setTitleBackground(R.drawable.ic_find_title_bg);
		setTitleBackBtn(R.drawable.button_back_bg);
		setTitleName(R.string.find);
		setTitleNameColor(getResources().getColor(R.color.find_title));
		mIvDownload.setBackgroundResource(R.drawable.button_download_bg);

		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);

		// A missing count reads as 0, which hides the badge and shows the idle icon.
		int count = sharedPreferences
				.getInt("download_count", 0);
		if(count > 0){
			mIvDownload.setBackgroundResource(R.drawable.ic_download_p);
			mTvDownloadingCount.setVisibility(View.VISIBLE);
			mTvDownloadingCount.setText("" + count);
		}else{
			mIvDownload.setBackgroundResource(R.drawable.ic_download_n);
			mTvDownloadingCount.setVisibility(View.GONE);
			mTvDownloadingCount.setText("");
		}

		// Both flags default to true, so a first launch shows both tab badges.
		center_update = sharedPreferences.getBoolean(
				"center_update", true);
		right_update = sharedPreferences.getBoolean(
				"right_update", true);
		if (center_update)
			mIvCenterUpdate.setVisibility(View.VISIBLE);
		if (right_update)
			mIvRightUpdate.setVisibility(View.VISIBLE);

		// The theme badge shows when at least one day has passed since the stored time (0 when
		// never stored) or the flag is still true; showing it writes the flag true and resets the
		// time to now, so it stays until the theme item is clicked.
		if (Utils.getDateDays(
				System.currentTimeMillis(),
				sharedPreferences.getLong(
						"theme_update_time", 0)) >= 1
				|| sharedPreferences
						.getBoolean(
								"theme_update",
								true)) {
			mIvThemeUpdate.setVisibility(View.VISIBLE);
			sharedPreferences
					.edit()
					.putBoolean(
							"theme_update", true)
					.commit();
			sharedPreferences
					.edit()
					.putLong(
							"theme_update_time",
							System.currentTimeMillis()).commit();
		}

		// Defaults to true; writing true back keeps the badge until the eye-protection item is
		// clicked.
		if (sharedPreferences
				.getBoolean(
						"protect_eye_update",
						true)) {
			mIvProtectEyeUpdate.setVisibility(View.VISIBLE);
			sharedPreferences
					.edit()
					.putBoolean(
							"protect_eye_update",
							true).commit();
		}
		if (sharedPreferences
				.getBoolean(
						"incomingCall_update",
						true)) {
			mIvIncomingCallUpdate.setVisibility(View.VISIBLE);
			sharedPreferences
					.edit()
					.putBoolean(
							"incomingCall_update",
							true).commit();
		}

		isShow = false;
		// For example, a 1080-pixel-wide display gives a 360-pixel cursor.
		cursorWidth = this.getResources().getDisplayMetrics().widthPixels / 3;
		android.view.ViewGroup.LayoutParams cursorParams = mIvCurcor
				.getLayoutParams();
		cursorParams.width = cursorWidth;
		mIvCurcor.setLayoutParams(cursorParams);

		adapter = new TypePagerAdapter(getSupportFragmentManager());

		// Apps saved by an earlier fetch are shown at once, without the spinner.
		List<Recommend> apps = torchDAO.queryAllTypeApp();
		if (apps != null && !apps.isEmpty()) {
			mLoadLayout.setVisibility(View.GONE);
			showContent();
		}

		// The fetch runs once per process, since dataTask sets isFindLoaded; the spinner only runs
		// when nothing is stored, and the retry click in onClick restarts this animSet.
		if (TorchApplication.isFindLoaded == false) {
			if (apps == null || apps.isEmpty()) {
				animSet = new AnimationSet(true);
				rotateAnim = new RotateAnimation(0.0f, 360f,
						Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 0.5f);
				rotateAnim.setDuration(1000);
				// A repeat count of -1 is Animation.INFINITE, so the spinner turns once a second
				// until showContent or reloadContent clears it.
				rotateAnim.setRepeatCount(-1);
				animSet.addAnimation(rotateAnim);
				mIvLoadRotate.startAnimation(animSet);
			}
			ObjectFactory.getInstance().getTorchTask(this).getBranner(handler);
		}
	}

	/**
	 * Labels the three tabs from stored type names, highlights the current tab and attaches the
	 * adapter; an offscreen limit of 2 keeps all three pages alive.
	 */
	private void showContent() {
		isShow = true;
		type1.setText(torchDAO.queryTypeByCid(FIND_TYPE_1_CID).appclassname);
		type2.setText(torchDAO.queryTypeByCid(FIND_TYPE_2_CID).appclassname);
		type3.setText(torchDAO.queryTypeByCid(FIND_TYPE_3_CID).appclassname);
		mTvTypes.get(currIndex).setTextColor(
				getResources().getColor(R.color.find_type_text_select_color));

		mViewPager.setOffscreenPageLimit(2);
		mViewPager.setAdapter(adapter);
		mTypeTab.setVisibility(View.VISIBLE);
		mViewPager.setVisibility(View.VISIBLE);
		mIvLoadRotate.clearAnimation();
		mLoadLayout.setVisibility(View.GONE);
	}

	/**
	 * Same labelling as showContent, but asks the already attached adapter to reload its data
	 * instead of setting it again.
	 */
	private void reloadContent() {
		type1.setText(torchDAO.queryTypeByCid(FIND_TYPE_1_CID).appclassname);
		type2.setText(torchDAO.queryTypeByCid(FIND_TYPE_2_CID).appclassname);
		type3.setText(torchDAO.queryTypeByCid(FIND_TYPE_3_CID).appclassname);
		mTvTypes.get(currIndex).setTextColor(
				getResources().getColor(R.color.find_type_text_select_color));

		adapter.reloadData();
		mTypeTab.setVisibility(View.VISIBLE);
		mViewPager.setVisibility(View.VISIBLE);
		mIvLoadRotate.clearAnimation();
		mLoadLayout.setVisibility(View.GONE);
	}

	/**
	 * 显示推荐下载pop
	 */
	private void showPopupWindow() {
		// The app offered here is fixed; the popup is inflated on the first call and reused, and
		// its download button starts the download through TorchApplication and dismisses it.
		final Recommend szLocker = new Recommend();
		szLocker.appname = "神指应用锁";
		szLocker.applink = "com.telnono.applocker";
		szLocker.icon = "http://www.apps.example:807/app/pic/1415598819icon.png";
		szLocker.appdown = "http://apk.hiapk.com/appdown/com.telnono.applocker";
		if (mPopupWindow == null) {
			View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.popup_find_new, null);
			TextView download = (TextView) view.findViewById(R.id.tv_download);
			mPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			download.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					TorchApplication.startDownload(szLocker);
					mPopupWindow.dismiss();
				}
			});
		}
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(true);
		// Setting a background drawable together with outside-touchable lets a touch outside the
		// popup dismiss it.
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		// Anchored to the bottom-right of the window, 20 pixels in from the edge and raised by the
		// eye-protection item's measured height.
		mPopupWindow.showAtLocation(menuProtectedEye, Gravity.RIGHT
				| Gravity.BOTTOM, 20, menuProtectedEye.getMeasuredHeight());
	}

	/**
	 * 启动应用
	 * 
	 * @param packageName
	 */
	private void runApp(String packageName) {
		try {

			PackageManager packageManager = this.getPackageManager();

			Intent intent = new Intent();

			// When the package is not installed or has no launcher activity the intent is null,
			// startActivity throws, and the catch leaves the call with no effect.
			intent = packageManager.getLaunchIntentForPackage(packageName);

			startActivity(intent);
		} catch (Exception e) {
		}

	}

	@Override
	protected void clearMemory() {
		// Undoes both registrations made in onResume.
		unregisterReceiver(mGetDownloadCountReceiver);
		unregisterReceiver(mShowOrGoneReceiver);
	}

	private BroadcastReceiver mGetDownloadCountReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra reads as 0; a positive count shows the number and the active icon,
			// otherwise the badge is hidden.
			int count = intent.getIntExtra("count", 0);
			if (count > 0) {
				mIvDownload.setBackgroundResource(R.drawable.ic_download_p);
				mTvDownloadingCount.setVisibility(View.VISIBLE);
				mTvDownloadingCount.setText("" + count);
			} else {
				mIvDownload.setBackgroundResource(R.drawable.button_download_bg);
				mTvDownloadingCount.setVisibility(View.GONE);
				mTvDownloadingCount.setText("");
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();

		// Both receivers listen only for the app's own action strings.
		IntentFilter downloadIntentFilter = new IntentFilter();
		downloadIntentFilter.addAction("com.telnono.flashlight.downloadcount");
		registerReceiver(mGetDownloadCountReceiver, downloadIntentFilter);

		IntentFilter menuIntentFilter = new IntentFilter();
		menuIntentFilter.addAction("com.telnono.flashlight.menushow");
		registerReceiver(mShowOrGoneReceiver, menuIntentFilter);
	}

	private BroadcastReceiver mShowOrGoneReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Status 0, or a missing extra, slides the menu in; any other value slides it out. The
			// visibility checks skip the animation when the menu is already in that state.
			int status = intent.getIntExtra("status", 0);
			if (status == 0) {
				if (mMenuLayout.getVisibility() == View.GONE) {
					mMenuLayout.startAnimation(AnimationUtils.loadAnimation(
							FindV28Activity.this, R.anim.push_bottom_in));
					mMenuLayout.setVisibility(View.VISIBLE);
				}
			} else {
				if (mMenuLayout.getVisibility() == View.VISIBLE) {
					mMenuLayout.startAnimation(AnimationUtils.loadAnimation(
							FindV28Activity.this, R.anim.push_bottom_out));
					mMenuLayout.setVisibility(View.GONE);
				}
			}
		}
	};

	/**
	 * 菜单项
	 */
	String[] mData = {"系统设置", "皮肤管理", "二维码", "护眼", "来电闪"};
	/**
	 * 启动意图
	 */
	String[] intentUrl = {
			"com.telnono.flashlight.ui.find.SettingActivity",
			"com.telnono.flashlight.ui.theme.ThemeActivity",
			"com.telnono.flashlight.erweima.CaptureActivity",
			"com.telnono.flashlight.ui.find.ScreenFilterActivity",
			"com.telnono.flashlight.ui.find.IncomingCallActivity"
						};
	@Override
	public void onClick(View view) {
		// Every case returns, so the preference reload after the catch runs only when a case
		// throws.
		try {
			switch (view.getId()) {
			case R.id.type_1:
				MobclickAgent.onEvent(FindV28Activity.this, "AdArea-click", type1.getText().toString());
				mViewPager.setCurrentItem(0);
				return;
			case R.id.type_2:
				MobclickAgent.onEvent(FindV28Activity.this, "AdArea-click", type2.getText().toString());
				mViewPager.setCurrentItem(1);
				mIvCenterUpdate.setVisibility(View.GONE);
				sharedPreferences
						.edit()
						.putBoolean(
								"center_update",
								false).commit();
				return;
			case R.id.type_3:
				MobclickAgent.onEvent(FindV28Activity.this, "AdArea-click", type3.getText().toString());
				mViewPager.setCurrentItem(2);
				mIvRightUpdate.setVisibility(View.GONE);
				sharedPreferences
						.edit()
						.putBoolean(
								"right_update",
								false).commit();
				return;

            case R.id.setting: {
                // Utils.isFastDoubleClick drops a repeated tap so the screen is not opened twice.
                if (Utils.isFastDoubleClick()) {
                    return;
                }


                try {
                    // 统计友盟
                    MobclickAgent.onEvent(FindV28Activity.this, "Rqcode-DJ",
                            mData[0]);
                    Class<?> mClass = Class.forName(intentUrl[0]);
                    Intent intent = new Intent(FindV28Activity.this, mClass);
                    startActivity(intent);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }

            }
            return;

			case R.id.theme: {
				if (Utils.isFastDoubleClick()) {
					return;
				}

				// The badge is cleared and its flag committed before the screen starts, so it
				// stays hidden after returning.
				mIvThemeUpdate.setVisibility(View.GONE);
				sharedPreferences
						.edit()
						.putBoolean(
								"theme_update",
								false).commit();

                try {
                    // 统计友盟
                    MobclickAgent.onEvent(FindV28Activity.this, "Rqcode-DJ",
                            mData[1]);
                    Class<?> mClass = Class.forName(intentUrl[1]);
                    Intent intent = new Intent(FindV28Activity.this, mClass);
                    startActivity(intent);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }


			}
			return;

            case R.id.qrcode: {
                if (Utils.isFastDoubleClick()) {
                    return;
                }

                try {
                    // 统计友盟
                    MobclickAgent.onEvent(FindV28Activity.this, "Rqcode-DJ",
                            mData[2]);
                    Class<?> mClass = Class.forName(intentUrl[2]);
                    Intent intent = new Intent(FindV28Activity.this, mClass);
                    startActivity(intent);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }

            }
            return;

			case R.id.protect_eye: {
				if (Utils.isFastDoubleClick()) {
					return;
				}
				mIvProtectEyeUpdate.setVisibility(View.GONE);
				sharedPreferences
						.edit()
						.putBoolean(
								"protect_eye_update",
								false).commit();

                try {
                    // 统计友盟
                    MobclickAgent.onEvent(FindV28Activity.this, "Rqcode-DJ",
                            mData[3]);
                    Class<?> mClass = Class.forName(intentUrl[3]);
                    Intent intent = new Intent(FindV28Activity.this, mClass);
                    startActivity(intent);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }


			}
			return;

            case R.id.incomingCall: {
                if (Utils.isFastDoubleClick()) {
                    return;
                }
                mIvIncomingCallUpdate.setVisibility(View.GONE);
                sharedPreferences
                        .edit()
                        .putBoolean(
                                "incomingCall_update",
                                false).commit();


                try {
                    // 统计友盟
                    MobclickAgent.onEvent(FindV28Activity.this, "Rqcode-DJ",
                            mData[4]);
                    Class<?> mClass = Class.forName(intentUrl[4]);
                    Intent intent = new Intent(FindV28Activity.this, mClass);
                    startActivity(intent);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
            return;

			case R.id.right:
				startActivity(new Intent(FindV28Activity.this,
						DownloadActivity.class));
				return;

			// Retry: swaps the failure layout for the spinner and issues the same fetch as
			// initData, whose result again arrives on handler.
			case R.id.layout_load_fail:
				mLoadLayout.setVisibility(View.VISIBLE);
				mLoadFailLayout.setVisibility(View.GONE);
				mIvLoadRotate.startAnimation(animSet);
				ObjectFactory.getInstance().getTorchTask(this)
						.getBranner(handler);
				return;

			default:
				return;
			}
		} catch (Exception e) {
		}
		sharedPreferences = getSharedPreferences(
				"last_fetch_time", Context.MODE_PRIVATE);
	}

	/**
	 * A single thread runs each dataTask to completion before the next one starts.
	 */
	private ExecutorService executorService = Executors.newSingleThreadExecutor();

	@SuppressWarnings("unchecked")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			torchDAO.queryAllTypeApp();
			switch (msg.what) {
			case MessageType.MESSAGE_TYPE_FETCH_BARNNER:
				// The fetched list is kept in recommends and processed off the UI thread by
				// dataTask.
				recommends = (List<Recommend>) msg.obj;
				executorService.submit(dataTask);
				break;
			// Posted by dataTask after saving; the flags are reread here because dataTask may have
			// set them true.
			case 1:
				if (sharedPreferences.getBoolean(
						"center_update", false)) {
					mIvCenterUpdate.setVisibility(View.VISIBLE);
				}
				if (sharedPreferences.getBoolean(
						"right_update", false)) {
					mIvRightUpdate.setVisibility(View.VISIBLE);
				}
				if (!isShow) {
					showContent();
				} else {
					reloadContent();
				}
				break;
			case MessageType.MESSAGE_TYPE_IO_EXCEPTION:
				// With content already on screen a failure is ignored and the previous data stays
				// visible.
				if(!isShow){
					mLoadLayout.setVisibility(View.GONE);
					mLoadFailLayout.setVisibility(View.VISIBLE);
					Toast.makeText(FindV28Activity.this, "网络异常", Toast.LENGTH_SHORT).show();
				}
				break;
			case MessageType.MESSAGE_TYPE_JSON_EXCEPTION:
				if(!isShow){
					mLoadLayout.setVisibility(View.GONE);
					mLoadFailLayout.setVisibility(View.VISIBLE);
					Toast.makeText(FindV28Activity.this, "数据异常", Toast.LENGTH_SHORT).show();
				}
				break;

			default:
				if(!isShow){
				mLoadLayout.setVisibility(View.GONE);
				mLoadFailLayout.setVisibility(View.VISIBLE);
					Toast.makeText(FindV28Activity.this, "加载失败", Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};

	/**
	 * Splits recommends by appclassname: entries under the banner label are dropped, entries under
	 * the shortcut label are saved as main-screen shortcuts, and all others are category apps
	 * saved for the tabs.
	 */
	private Runnable dataTask = new Runnable() {
		@Override
		public void run() {
			List<Recommend> main_shortcuts = new ArrayList<Recommend>();
			List<Recommend> typeApps = new ArrayList<Recommend>();

			for (int i = 0; i < recommends.size(); i++) {
				if (recommends.get(i).appclassname
						.equals("发现页banner") || recommends.get(i).appclassname
								.equals("主界面快捷键")) {
					if (recommends.get(i).appclassname
							.equals("主界面快捷键")) {
						main_shortcuts.add(recommends.get(i));
					}
				} else {
					typeApps.add(recommends.get(i));
				}
			}

			// Runs even when the list is empty.
			torchDAO.saveMainshortcut(main_shortcuts);

			if (!typeApps.isEmpty()) {
				torchDAO.saveTypeApp(typeApps);
				List<Recommend> centerlist = new ArrayList<Recommend>();
				List<Recommend> rightlist = new ArrayList<Recommend>();
				for (Recommend rmd : typeApps) {
					// A cid that is not a number throws NumberFormatException here, which ends the
					// task before message 1 is posted.
					if (Integer.parseInt(rmd.cid) == FIND_TYPE_2_CID) {
						centerlist.add(rmd);
					} else if (Integer.parseInt(rmd.cid) == FIND_TYPE_3_CID) {
						rightlist.add(rmd);
					}
				}
				// checkUpdate may only turn a badge flag on; it is turned off when the user opens
				// that tab.
				if(torchDAO.checkUpdate(centerlist,FIND_TYPE_2_CID)){
					sharedPreferences
					.edit()
					.putBoolean(
							"center_update",
							true).commit();
				}
				if(torchDAO.checkUpdate(rightlist,FIND_TYPE_3_CID)){
					sharedPreferences
					.edit()
					.putBoolean(
							"right_update",
							true).commit();
				}

				
				// Maps each cid to its class name; when several entries share a cid, the last one
				// wins.
				HashMap<Integer, String> typeNames = new HashMap<Integer, String>();
				List<String> newTypes = new ArrayList<String>();
				String type;
				Recommend mRec;
				for (int j = 0; j < typeApps.size(); j++) {
					mRec = typeApps.get(j);
					type = mRec.appclassname;
					if (!newTypes.contains(type)) {
						typeNames.put(Integer.parseInt(typeApps.get(j).cid),
								typeApps.get(j).appclassname);
					}
				}

				// A cid with no entry in typeNames passes null as its name.
				torchDAO.updateType(FIND_TYPE_1_CID,
						typeNames.get(FIND_TYPE_1_CID));
				torchDAO.updateType(
						FIND_TYPE_2_CID,
						typeNames
								.get(FIND_TYPE_2_CID));
				torchDAO.updateType(
						FIND_TYPE_3_CID,
						typeNames
								.get(FIND_TYPE_3_CID));

				torchDAO.updateType(MAIN_LEFT_CID,
						typeNames.get(MAIN_LEFT_CID));
				torchDAO.updateType(MAIN_RIGHT_CID,
						typeNames.get(MAIN_RIGHT_CID));
			}
			// The fetch time is stored as epoch milliseconds in text form, even when no category
			// apps arrived; message 1 then refreshes the tabs.
			sharedPreferences.edit()
					.putString("last_fetch_time",
							String.valueOf(System.currentTimeMillis())).commit();
			TorchApplication.isFindLoaded = true;
			handler.sendEmptyMessage(1);
		}
	};
}
