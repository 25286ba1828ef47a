/*
 * Settings screen for the screen filter. It reads its state from the private "ScreenFilter"
 * preferences and shows it on two toggles that exclude each other (one-key and timed), a strength
 * slider and the open and close times. It drives LayerService by starting it with an intent whose
 * INTENT_MODE extra names the wanted mode. The service's broadcasts reach the receiver registered
 * in onResume, which updates the toggle images. Slider drags broadcast layer add and remove
 * requests and recolour the service's layer view directly. onResume always starts the service with
 * a mode taken from the preferences, and onPause stops it when neither mode is on.
 */
package com.telnono.flashlight.ui.find;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.telnono.flashlight.R;
import com.telnono.flashlight.service.LayerService;
import com.telnono.flashlight.ui.ShareTitleActivity;
import com.telnono.flashlight.ui.share.Share;

import java.lang.reflect.Method;
import java.util.Calendar;

public class ScreenFilterActivity extends ShareTitleActivity implements View.OnClickListener {

	/**
	 * The shortcut is both looked up and created by this label, so an existing shortcut with the
	 * same label counts as already created.
	 */
	public static final String SHORTCUT_NAME = "护眼精灵";
	/**
	 * Preference keys; SWITCH, LAYER and SERVICE also serve as extra keys on the broadcasts
	 * exchanged with LayerService.
	 */
	public static final String SP_FITLTER_ONEKEY = "FilterOneKey";
	public static final String SP_FITLTER_ENABLE = "FilterEnable";
	public static final String SP_FITLTER_SWITCH = "FilterSwitch";
	public static final String SP_FITLTER_LAYER = "FilterLayer";
	public static final String SP_FITLTER_SERVICE = "FilterService";

	private LinearLayout mLayoutTimePicker, mLayoutOpenTime, mLayoutCloseTime, mLayoutHow2Use, mLayoutFeedback;
	private TextView mTvOpenTime, mTvCloseTime, mTvPercent, mTvPreview;
	private ImageView mToggleOneKey, mToggleSwitch, mIvUpdate, mIvGuide, mIvGuideShortcut;
	private Button mBtnShare;
	private SeekBar mSeekBar;
	private SharedPreferences mSharedPreferences;
	private PopupWindow mPopup;
	private Calendar mCalendar;
	private Dialog mDialog;
	/**
	 * Times are kept as text such as "20:00". Later code reads the text views or the preferences,
	 * not these fields.
	 */
	private String open_time, close_time;
	/**
	 * mServiceIntent is reused for every startService call, and each putExtra replaces the
	 * previous INTENT_MODE, so only the last mode set is sent. mLayerIntent is the preview-layer
	 * broadcast used by the slider.
	 */
	private Intent mServiceIntent, mLayerIntent;
	private Share mShare;
	/**
	 * Which guide image is shown, 1 to 3. A tap on the guide advances it, and it returns to 1
	 * after the last image or when help is chosen in the menu.
	 */
	private int guideId = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_screenfilter);
	}

	@Override
	protected void initView() {
		mLayoutTimePicker = (LinearLayout) findViewById(R.id.layout_time_picker);
		mLayoutOpenTime = (LinearLayout) findViewById(R.id.layout_open_time);
		mLayoutCloseTime = (LinearLayout) findViewById(R.id.layout_close_time);
		mLayoutHow2Use = (LinearLayout) findViewById(R.id.layout_how2use);
		mLayoutFeedback = (LinearLayout) findViewById(R.id.layout_feedback);

		mTvOpenTime = (TextView) findViewById(R.id.tv_open_time);
		mTvCloseTime = (TextView) findViewById(R.id.tv_close_time);

		mSeekBar = (SeekBar) findViewById(R.id.seek_bar_filter_setting);
		mTvPercent = (TextView) findViewById(R.id.tv_percent);

		mToggleOneKey = (ImageView) findViewById(R.id.btn_onekey);
		mToggleSwitch = (ImageView) findViewById(R.id.btn_switch);

		mBtnShare = (Button) findViewById(R.id.btn_share);
		mTvPreview = (TextView) findViewById(R.id.tv_preview);

		mIvUpdate = (ImageView) findViewById(R.id.iv_right_update);
		mIvGuide = (ImageView) findViewById(R.id.iv_guide);
		mIvGuideShortcut = (ImageView) findViewById(R.id.iv_guide_shortcut);
	}

	@Override
	protected void initListener() {
		mLayoutOpenTime.setOnClickListener(this);
		mLayoutCloseTime.setOnClickListener(this);
		mLayoutHow2Use.setOnClickListener(this);
		mLayoutFeedback.setOnClickListener(this);

		mToggleOneKey.setOnClickListener(this);
		mToggleSwitch.setOnClickListener(this);

		mBtnShare.setOnClickListener(this);

		mIvGuide.setOnClickListener(this);
		mIvGuideShortcut.setOnClickListener(this);

		// open menu
		findViewById(R.id.right).setOnClickListener(this);

		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// A preview layer is added on touch and removed on release only while the filter
				// is not enabled. When it is enabled no add or remove is sent, so the live layer
				// stays.
				if (!mSharedPreferences.getBoolean(SP_FITLTER_ENABLE, false)) {
					mTvPreview.setVisibility(View.INVISIBLE);

					mLayerIntent.putExtra(SP_FITLTER_LAYER, LayerService.LAYER_REMOVE);
					sendBroadcast(mLayerIntent);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				if (!mSharedPreferences.getBoolean(SP_FITLTER_ENABLE, false)) {
					mTvPreview.setVisibility(View.VISIBLE);

					mLayerIntent.putExtra(SP_FITLTER_LAYER, LayerService.LAYER_ADD);
					sendBroadcast(mLayerIntent);
				}
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Recolours the layer and stores the value on every step, so the last position is
				// kept without a separate save.
				setLayer(progress);
				mTvPercent.setText(progress + "%");
				mSharedPreferences.edit().putInt("FilterPercent", progress).commit();
			}
		});
	}

	@Override
	protected void initData() {
		mSharedPreferences = getSharedPreferences("ScreenFilter", MODE_PRIVATE);

		mShare = new Share(this,
				"来体验下不仅能照明，还能有效护眼的神器【随手电筒】http://www.flashlight.example/download.html",
				"http://www.flashlight.example/download.html");

		open_time = mSharedPreferences.getString("open_time", "20:00");
		mTvOpenTime.setText(open_time);
		close_time = mSharedPreferences.getString("close_time", "6:00");
		mTvCloseTime.setText(close_time);

		// Uses 30 when nothing is saved.
		mSeekBar.setProgress(mSharedPreferences.getInt("FilterPercent", 30));
		mTvPercent.setText(mSeekBar.getProgress() + "%");

		// The switch block runs second and wins: if both flags are true, one-key shows off, the
		// switch shows on and the time picker is visible. The picker is visible only when the
		// switch flag is set.
		if (mSharedPreferences.getBoolean(SP_FITLTER_ONEKEY, false)) {
			mToggleOneKey.setImageResource(R.drawable.ic_togglebtn_yes);
			mToggleSwitch.setImageResource(R.drawable.ic_togglebtn_no);
			mLayoutTimePicker.setVisibility(View.GONE);
		} else {
			mToggleOneKey.setImageResource(R.drawable.ic_togglebtn_no);
			mLayoutTimePicker.setVisibility(View.GONE);
		}

		if (mSharedPreferences.getBoolean(SP_FITLTER_SWITCH, false)) {
			mToggleOneKey.setImageResource(R.drawable.ic_togglebtn_no);
			mToggleSwitch.setImageResource(R.drawable.ic_togglebtn_yes);
			mLayoutTimePicker.setVisibility(View.VISIBLE);
		} else {
			mToggleSwitch.setImageResource(R.drawable.ic_togglebtn_no);
			mLayoutTimePicker.setVisibility(View.GONE);
		}

		mServiceIntent = new Intent(ScreenFilterActivity.this, LayerService.class);
		mLayerIntent = new Intent("com.screenfilter.layer");

		// show the usage guide first, then the shortcut guide
		if (!mSharedPreferences.getBoolean("ScreenFilter_Guide", false)) {
			mIvGuide.setVisibility(View.VISIBLE);
		} else {
			mIvGuide.setVisibility(View.GONE);

			if (!mSharedPreferences.getBoolean("ScreenFilter_Guide_Shortcut",
					false)) {
				mIvGuideShortcut.setVisibility(View.VISIBLE);
			} else {
				mIvGuideShortcut.setVisibility(View.GONE);
			}
		}

		// Badge on the overflow button until the menu is opened once.
		if (!mSharedPreferences.getBoolean("ScreenFilter_Overflow_Clicked", false)) {
			mIvUpdate.setVisibility(View.VISIBLE);
		} else {
			mIvUpdate.setVisibility(View.GONE);
		}

		setTitleBackground(R.drawable.ic_find_title_bg);
		setTitleBackBtn(R.drawable.button_back_bg);
		setTitleName(R.string.screenfilter);
		setTitleNameColor(getResources().getColor(R.color.find_title));
		findViewById(R.id.right).setBackgroundResource(R.drawable.button_overflow_bg);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The switch flag takes priority over one-key. Within the chosen mode, SP_FITLTER_ENABLE
		// picks the FILTER_ON or FILTER_OFF variant.
		if (!mSharedPreferences.getBoolean(SP_FITLTER_SWITCH, false) && !mSharedPreferences.getBoolean(SP_FITLTER_ONEKEY, false)) {
			mServiceIntent.putExtra(LayerService.INTENT_MODE, LayerService.MODE_SWITCH_ONEKEY_OFF);
		} else if (mSharedPreferences.getBoolean(SP_FITLTER_SWITCH, false)) {
			if (mSharedPreferences.getBoolean(SP_FITLTER_ENABLE, false)) {
				mServiceIntent.putExtra(LayerService.INTENT_MODE, LayerService.MODE_SWITCH_ON_FILTER_ON);
			} else {
				mServiceIntent.putExtra(LayerService.INTENT_MODE, LayerService.MODE_SWITCH_ON_FILTER_OFF);
			}
		} else if (mSharedPreferences.getBoolean(SP_FITLTER_ONEKEY, false)) {
			if (mSharedPreferences.getBoolean(SP_FITLTER_ENABLE, false)) {
				mServiceIntent.putExtra(LayerService.INTENT_MODE, LayerService.MODE_ONEKEY_ON_FILTER_ON);
			} else {
				mServiceIntent.putExtra(LayerService.INTENT_MODE, LayerService.MODE_ONEKEY_ON_FILTER_OFF);
			}
		}
		// Started on every resume, even with both modes off. In that case onPause stops it again.
		startService(mServiceIntent);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.screenfilter.service");
		intentFilter.addAction("com.screenfilter.switch");
		intentFilter.addAction("com.screenfilter.onekey");
		// Must stay paired with the unregisterReceiver in onPause. A second registration without
		// it would leave the receiver registered twice.
		registerReceiver(mReceiver, intentFilter);

		collapseStatusBar(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mReceiver);

		// With either mode on, the service keeps running after the screen leaves the foreground.
		if (!mSharedPreferences.getBoolean(SP_FITLTER_SWITCH, false) && !mSharedPreferences.getBoolean(SP_FITLTER_ONEKEY, false)) {
			stopService(new Intent(ScreenFilterActivity.this, LayerService.class));
		}
	}

	@Override
	protected void clearMemory() {

	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.screenfilter.switch")) {
				// A missing extra is treated as close.
				int signal = intent.getIntExtra(SP_FITLTER_SWITCH, LayerService.SWITCH_CLOSE);
				switch (signal) {
				case LayerService.SWITCH_CLOSE:
					mToggleSwitch.setImageResource(R.drawable.ic_togglebtn_no);
					mLayoutTimePicker.setVisibility(View.GONE);
					break;
				// Opening the switch also draws one-key as off, so the screen never shows both on.
				// Closing it touches only its own image.
				case LayerService.SWITCH_OPEN:
					mToggleOneKey.setImageResource(R.drawable.ic_togglebtn_no);
					mToggleSwitch.setImageResource(R.drawable.ic_togglebtn_yes);
					mLayoutTimePicker.setVisibility(View.VISIBLE);
					break;

				default:
					break;
				}
			} else if (intent.getAction().equals("com.screenfilter.onekey")) {
				int signal = intent.getIntExtra(SP_FITLTER_ONEKEY, LayerService.ONEKEY_CLOSE);
				switch (signal) {
				case LayerService.ONEKEY_CLOSE:
					mToggleOneKey.setImageResource(R.drawable.ic_togglebtn_no);
					break;
				case LayerService.ONEKEY_OPEN:
					mToggleOneKey.setImageResource(R.drawable.ic_togglebtn_yes);
					mToggleSwitch.setImageResource(R.drawable.ic_togglebtn_no);
					break;

				default:
					break;
				}
			} else if (intent.getAction().equals("com.screenfilter.service")) {
				// On SERVICE_STOP the service is started again with MODE_SWITCH_OFF through the
				// shared intent.
				int signal = intent.getIntExtra(SP_FITLTER_SERVICE, LayerService.SERVICE_STOP);
				switch (signal) {
				case LayerService.SERVICE_STOP:
					mServiceIntent.putExtra(LayerService.INTENT_MODE, LayerService.MODE_SWITCH_OFF);
					startService(mServiceIntent);
					break;

				default:
					break;
				}
			}
		}
	};

	private void setLayer(int percent) {
		// Null when the service has no layer view. The colour is then skipped, but the slider
		// still saves its value.
		View view = LayerService.getLayerView();
		if (view != null) {
			view.setBackgroundColor(getFilterColor(percent));
		}
	}

	// interpolates the filter colour linearly over a 0..80 percent scale
	public static int getFilterColor(int percent) {
		float a = 180.0f;
		float r = 200.0f;
		float g = 180.0f;
		float b = 60.0f;

		// Each channel moves linearly from its start at 0 to its end at 80: alpha 0 to 180, red
		// 200 to 10, green 180 to 10, blue 60 to 0. The default 30 gives alpha 67, red 128, green
		// 116, blue 37 after truncation, and 40 gives 90, 105, 95, 30.
		double alpha = 0 + percent / (double) 80 * (a - 0);
		double red = r + percent / (double) 80 * (10 - r);
		double green = g + percent / (double) 80 * (10 - g);
		double blue = b + percent / (double) 80 * (0 - b);
		return Color.argb((int) alpha, (int) red, (int) green, (int) blue);
	}

	public void showTimePickerDialog(final TextView textView) {

		// The picker opens at the time now shown in the given view, in 24-hour mode.
		mCalendar = com.telnono.flashlight.util.Utils.parseCalendar(textView.getText().toString());
		mDialog = new TimePickerDialog(ScreenFilterActivity.this, new TimePickerDialog.OnTimeSetListener() {

			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				String str = "";
				// Only minutes are padded: hour 7, minute 5 becomes "7:05", and 20:30 stays
				// "20:30".
				if (minute < 10) {
					str = "0" + minute;
				} else {
					str += minute;
				}
				textView.setText(hourOfDay + ":" + str);

				// The view id picks the preference key. Any other view is shown but not saved.
				switch (textView.getId()) {
				case R.id.tv_open_time:
					mSharedPreferences.edit().putString("open_time", mTvOpenTime.getText().toString()).commit();
					break;

				case R.id.tv_close_time:
					mSharedPreferences.edit().putString("close_time", mTvCloseTime.getText().toString()).commit();
					break;

				default:
					break;
				}

				// Warns when timed mode is on and the saved window does not cover the current
				// time. It reads the saved times, with the same defaults as initData.
				if (mSharedPreferences.getBoolean(SP_FITLTER_SWITCH, false) && !LayerService.isFilterEnable(mSharedPreferences.getString("open_time", "20:00"), mSharedPreferences.getString("close_time",
						"6:00"))) {
					Toast.makeText(ScreenFilterActivity.this, "护眼精灵将会在" + mTvOpenTime.getText().toString() + "自动启用", Toast.LENGTH_SHORT).show();
				}
			}
		}, mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE), true);
		mDialog.show();
	}

	/**
	 * Collapses the notification shade by reflection on the "statusbar" service. Any failure, such
	 * as a missing method or a refused call, is printed and ignored.
	 */
	public static void collapseStatusBar(Context mContext) {
		try {
			Object statusBarManager = mContext.getSystemService("statusbar");
			Method collapse;
			// API 16 and lower use collapse; later versions use collapsePanels.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
				collapse = statusBarManager.getClass().getMethod("collapse");
			} else {
				collapse = statusBarManager.getClass().getMethod("collapsePanels");
			}
			collapse.invoke(statusBarManager);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showPopupWindow() {
		// The popup is built once and later calls only show it again. The shortcut badge is
		// decided once, here, and after that only the send click hides it.
		if (mPopup == null) {
			View mContentView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_screenfilter, null);

			final ImageView update = (ImageView) mContentView.findViewById(R.id.iv_update);
			LinearLayout send = (LinearLayout) mContentView.findViewById(R.id.layout_send);
			LinearLayout help = (LinearLayout) mContentView.findViewById(R.id.layout_help);

			if (!mSharedPreferences.getBoolean("ScreenFilter_Shortcut_Created", false)) {
				update.setVisibility(View.VISIBLE);
			} else {
				update.setVisibility(View.GONE);
			}

			mPopup = new PopupWindow(mContentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

			// 使其聚集 ，要想监听菜单里控件的事件就必须要调用此方法
			mPopup.setFocusable(true);
			// 设置允许在外点击消失
			mPopup.setOutsideTouchable(true);
			// 这个是为了点击“返回Back”也能使其消失，并且并不会影响你的背景
			mPopup.setBackgroundDrawable(new BitmapDrawable());

			send.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mPopup.dismiss();

					// The flag is set before the existence check, so the badge goes away even when
					// the shortcut already exists.
					mSharedPreferences.edit().putBoolean("ScreenFilter_Shortcut_Created", true).commit();
					update.setVisibility(View.GONE);

					if (!com.telnono.flashlight.util.Utils.hasShortcut(ScreenFilterActivity.this, SHORTCUT_NAME)) {
						com.telnono.flashlight.util.Utils.addShortCut(ScreenFilterActivity.this, SHORTCUT_NAME);
					} else {
						Toast.makeText(ScreenFilterActivity.this, "快捷方式“" + SHORTCUT_NAME + "”已存在", Toast.LENGTH_SHORT).show();
					}
				}
			});

			help.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mPopup.dismiss();

					// Help restarts the guide from its first image.
					guideId = 1;
					mIvGuide.setImageResource(R.drawable.guide_screenfilter_1);
					mIvGuide.setVisibility(View.VISIBLE);
				}
			});
		}

		// The x offset is the full display width. The y offset moves up 10 pixels per 800 of
		// screen height, for example -20 on a 1600-pixel screen.
		mPopup.showAsDropDown(findViewById(R.id.title), getResources().getDisplayMetrics().widthPixels, -(com.telnono.flashlight.util.Utils.getScreenHeight(getResources()) * 10 / 800));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results are passed to the share helper's SSO handler only when it has one.
		if (mShare.getSsoHandler() != null) {
			mShare.getSsoHandler().authorizeCallBack(requestCode, resultCode, data);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_open_time:
			showTimePickerDialog(mTvOpenTime);
			break;

		case R.id.layout_close_time:
			showTimePickerDialog(mTvCloseTime);
			break;

		case R.id.btn_share:
			mShare.showDialog();
			break;

		case R.id.iv_guide:
			// Taps step through images 1, 2 and 3, then hide the guide.
			switch (guideId) {
			case 1:
				mIvGuide.setImageResource(R.drawable.guide_screenfilter_2);
				guideId = 2;
				break;
			case 2:
				mIvGuide.setImageResource(R.drawable.guide_screenfilter_3);
				guideId = 3;
				break;
			case 3:
				mIvGuide.setVisibility(View.GONE);
				// Persisted so initData keeps the guide hidden on later visits. The shortcut hint
				// then appears unless it was already dismissed.
				mSharedPreferences.edit().putBoolean("ScreenFilter_Guide", true).commit();
				guideId = 1;

				if (!mSharedPreferences.getBoolean("ScreenFilter_Guide_Shortcut", false)) {
					mIvGuideShortcut.setVisibility(View.VISIBLE);
				} else {
					mIvGuideShortcut.setVisibility(View.GONE);
				}
				break;

			default:
				break;
			}
			break;

		case R.id.right:
			// Persisted so initData hides the badge from now on.
			mSharedPreferences.edit().putBoolean("ScreenFilter_Overflow_Clicked", true).commit();
			mIvUpdate.setVisibility(View.GONE);

			showPopupWindow();
			break;

		case R.id.btn_onekey:
			// Turning one-key on closes timed mode first. The toggle flags are only read here;
			// this activity never writes them.
			if (!mSharedPreferences.getBoolean(SP_FITLTER_ONEKEY, false)) {
				if (mSharedPreferences.getBoolean(SP_FITLTER_SWITCH, false)) {
					closeAuto();
				}

				openOneKey();
			} else {
				closeOneKey();
			}
			break;
		case R.id.btn_switch:
			// Same exclusion in the other direction: one-key is closed before timed mode opens.
			if (!mSharedPreferences.getBoolean(SP_FITLTER_SWITCH, false)) {
				if (mSharedPreferences.getBoolean(SP_FITLTER_ONEKEY, false)) {
					closeOneKey();
				}

				openAuto();
			} else {
				closeAuto();
			}
			break;

		case R.id.layout_how2use:
			startActivity(new Intent(ScreenFilterActivity.this, ScreenFilterUseActivity.class));
			break;

		case R.id.layout_feedback:
			startActivity(new Intent(ScreenFilterActivity.this, FeedBackActivity.class));
			break;

		case R.id.iv_guide_shortcut:
			mIvGuideShortcut.setVisibility(View.GONE);
			// Persisted so the hint is not shown again.
			mSharedPreferences.edit().putBoolean("ScreenFilter_Guide_Shortcut", true).commit();
			break;

		default:
			break;

		}
	}

	private void openOneKey() {
		// One-key starts in its filter-off variant.
		mServiceIntent.putExtra(LayerService.INTENT_MODE, LayerService.MODE_ONEKEY_ON_FILTER_OFF);
		startService(mServiceIntent);
	}

	private void closeOneKey() {
		mServiceIntent.putExtra(LayerService.INTENT_MODE, LayerService.MODE_ONEKEY_OFF);
		startService(mServiceIntent);
	}

	private void openAuto() {
		// isFilterEnable on the two shown times picks FILTER_ON or FILTER_OFF. In the off case a
		// toast names the start time. Both times are saved after the service is started.
		if (LayerService.isFilterEnable(mTvOpenTime.getText().toString(), mTvCloseTime.getText().toString())) {
			mServiceIntent.putExtra(LayerService.INTENT_MODE, LayerService.MODE_SWITCH_ON_FILTER_ON);
		} else {
			mServiceIntent.putExtra(LayerService.INTENT_MODE, LayerService.MODE_SWITCH_ON_FILTER_OFF);
			Toast.makeText(ScreenFilterActivity.this, "护眼精灵将会在" + mTvOpenTime.getText().toString() + "自动启用", Toast.LENGTH_SHORT).show();
		}
		startService(mServiceIntent);
		mSharedPreferences.edit().putString("open_time", mTvOpenTime.getText().toString()).commit();
		mSharedPreferences.edit().putString("close_time", mTvCloseTime.getText().toString()).commit();
	}

	private void closeAuto() {
		// Also runs before one-key is turned on, so the "closed" toast appears in that case too.
		mServiceIntent.putExtra(LayerService.INTENT_MODE, LayerService.MODE_SWITCH_OFF);
		startService(mServiceIntent);
		Toast.makeText(ScreenFilterActivity.this, "护眼精灵已关闭", Toast.LENGTH_SHORT).show();
	}
}
