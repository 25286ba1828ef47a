/*
 * Runs a screen-dimming overlay as a long-lived service: a full-screen, non-focusable system
 * window whose background color tints the display, plus an optional draggable floating button.
 * Callers start the service with a mode extra, and onStartCommand adds or removes the views,
 * changes foreground state, broadcasts the result and records it in the FilterService,
 * FilterEnable, FilterSwitch and FilterOneKey preferences. In schedule mode a thread checks the
 * clock against the stored open and close times each second, while a one-second timer task watches
 * the top activity. onCreate replays the stored mode after the service is recreated.
 */
package com.telnono.flashlight.service;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.LinearLayout;
import android.widget.RemoteViews;

import com.telnono.flashlight.R;
import com.telnono.flashlight.ui.find.ScreenFilterActivity;
import com.telnono.flashlight.util.Utils;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Both overlay views live in static fields, so at most one layer and one floating button exist per
 * process however often the add methods run, and getLayerView reaches the layer without a service
 * reference.
 */
public class LayerService extends Service {

	/**
	 * Values of the FilterService extra on FILTER_SERVICE_ACTION broadcasts; SERVICE_STOP is sent
	 * just before the service stops itself.
	 */
	public static final int SERVICE_STOP = 0;
	public static final int SERVICE_START = 1;
	/**
	 * Values of the FilterSwitch extra on FILTER_SWITCH_ACTION broadcasts.
	 */
	public static final int SWITCH_CLOSE = 0;
	public static final int SWITCH_OPEN = 1;
	/**
	 * Values of the FilterOneKey extra on FILTER_ONEKEY_ACTION broadcasts.
	 */
	public static final int ONEKEY_CLOSE = 0;
	public static final int ONEKEY_OPEN = 1;

	/**
	 * Values read from the FilterLayer extra by the receiver below; a missing extra counts as
	 * LAYER_REMOVE and other values are ignored.
	 */
	public static final int LAYER_REMOVE = 0;
	public static final int LAYER_ADD = 1;
	public static final int NOTIFICATION_ID = 1000;
	/**
	 * Parameter types used in onCreate to look up startForeground(int, Notification) and
	 * stopForeground(boolean) by reflection.
	 */
	private static final Class<?>[] mStopForegroundSignature = new Class[] { boolean.class };
	private static final Class<?>[] mStartForegroundSignature = new Class[] {
			int.class, Notification.class };

	public static final String FILTER_LAYER_ACTION = "com.screenfilter.layer";
	public static final String FILTER_SWITCH_ACTION = "com.screenfilter.switch";
	public static final String FILTER_ONEKEY_ACTION = "com.screenfilter.onekey";
	public static final String FILTER_SERVICE_ACTION = "com.screenfilter.service";
	
	/**
	 * Compared case-insensitively with "package/class" of the top activity in CheckTask to detect
	 * that the install screen is showing.
	 */
	public static final String APP_INSTALL = "com.android.packageinstaller/com.android.packageinstaller.PackageInstallerActivity";
	/**
	 * Key of the int extra that picks a branch of onStartCommand; a missing extra or an unlisted
	 * value does nothing there.
	 */
	public static final String INTENT_MODE = "mode";
	/**
	 * Clears both schedule mode and one-key mode at once.
	 */
	public static final int MODE_SWITCH_ONEKEY_OFF = 99;
	public static final int MODE_SWITCH_OFF = 100; // 开关没开启
	public static final int MODE_SWITCH_ON_FILTER_OFF = 101; // 开关打开，但护眼精灵关闭
	public static final int MODE_SWITCH_ON_FILTER_ON = 102; // 开关打开，护眼精灵打开
	public static final int MODE_ONEKEY_OFF = 103;
	public static final int MODE_ONEKEY_ON_FILTER_OFF = 104;
	public static final int MODE_ONEKEY_ON_FILTER_ON = 105;
	/**
	 * Broadcasts SERVICE_STOP and stops the service; onDestroy then tears everything down.
	 */
	public static final int MODE_SERVICE_OFF = 106;
	/**
	 * Show or hide the one-key floating button; CheckTask sends one of these every tick while
	 * one-key mode is on.
	 */
	public static final int MODE_ONEKEY_FLOAT_WINDOW_SHOW = 107;
	public static final int MODE_ONEKEY_FLOAT_WINDOW_DISMISS = 108;

	private Notification mNotification;
	private Intent mSwitchIntent;
	private Intent mOneKeyIntent;
	private Intent mServiceIntent;
	private Method mStartForeground;
	private Method mStopForeground;
	/**
	 * Non-null exactly while the dimming layer is attached to the window manager.
	 */
	private static View mLayerView;
	private LayoutParams mLayerParams;
	private static View mFloatView;
	private LayoutParams mFloatParams;
	private SharedPreferences mSharedPreferences;
	private WindowManager mWindowManager;
	private TimeThread mThread;
	private Timer mTimer;
	/**
	 * Keeps TimeThread looping; it is cleared before the thread is interrupted.
	 */
	private boolean isRun;
	/**
	 * True while the installer is on top: it suspends TimeThread's checks and keeps the timer
	 * alive through the filter-off modes so CheckTask can clear it again.
	 */
	private boolean isInstall;
	/**
	 * Argument arrays reused on every reflective call.
	 */
	private Object[] mStartForegroundArgs = new Object[2];
	private Object[] mStopForegroundArgs = new Object[1];

	/**
	 * Registered in onCreate and unregistered in onDestroy.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(FILTER_LAYER_ACTION)) {
				int layer = intent.getIntExtra("FilterLayer", LAYER_REMOVE);
				switch (layer) {
				case LAYER_REMOVE:
					removeLayer();
					break;
				case LAYER_ADD:
					addLayer();
					break;
				}
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				Log.i("screenfilter", "SCREEN_ON");
				// The watcher timer is needed whenever the layer or one-key mode is on; in
				// schedule mode only inside the window. Example: with the defaults 20:00 to 6:00
				// and the screen turned on at 22:30, the timer restarts.
				if(mSharedPreferences.getBoolean("FilterEnable", false) || mSharedPreferences.getBoolean("FilterOneKey", false)){
					startTimer();					
				}else if (mSharedPreferences.getBoolean("FilterSwitch", false)
						&& isFilterEnable(mSharedPreferences.getString(
								"open_time", "20:00"), mSharedPreferences
								.getString("close_time", "6:00"))){
						startTimer();				
				}
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				Log.i("screenfilter", "SCREEN_OFF");
				// Nothing is watched while the screen is off; clearing the field lets startTimer
				// create a fresh timer on the next SCREEN_ON.
				if (mTimer != null) {
					mTimer.cancel();
					mTimer.purge();
					mTimer = null;
				}
			}
		}
	};

	/**
	 * Uses the reflectively found method when onCreate found one and calls startForeground
	 * directly otherwise; invocation failures are only logged.
	 */
	void startForegroundCompat(int id, Notification notification) {
		if (mStartForeground != null) {
			mStartForegroundArgs[0] = Integer.valueOf(id);
			mStartForegroundArgs[1] = notification;
			try {
				mStartForeground.invoke(this, mStartForegroundArgs);
			} catch (InvocationTargetException e) {
				Log.w("ApiDemos", "Unable to invoke startForeground", e);
			} catch (IllegalAccessException e) {
				Log.w("ApiDemos", "Unable to invoke startForeground", e);
			}
			return;
		}
		startForeground(id, notification);
	}

	/**
	 * Same dispatch as startForegroundCompat; the true argument also removes the notification.
	 */
	void stopForegroundCompat(int id) {
		if (mStopForeground != null) {
			mStopForegroundArgs[0] = Boolean.TRUE;
			try {
				mStopForeground.invoke(this, mStopForegroundArgs);
			} catch (InvocationTargetException e) {
				Log.w("ApiDemos", "Unable to invoke stopForeground", e);
			} catch (IllegalAccessException e) {
				Log.w("ApiDemos", "Unable to invoke stopForeground", e);
			}
			return;
		}
		stopForeground(true);
	}

	/**
	 * Does nothing while a timer exists, so repeated calls never stack tasks; CheckTask runs at
	 * once and then every 1000 ms on the timer's own thread.
	 */
	private void startTimer() {
		if (mTimer == null) {
			mTimer = new Timer();
			CheckTask checkTask = new CheckTask(LayerService.this);
			mTimer.schedule(checkTask, 0, 1000);
		}
	}

	public static View getLayerView() {
		return mLayerView;
	}

	/**
	 * Attaches a full-screen translucent LinearLayout; callers set its color after this returns.
	 */
	public void addLayer() {
		if (mLayerView == null) {
			mLayerView = new LinearLayout(this);
			mWindowManager.addView(mLayerView, mLayerParams);
		}
	}

	public void removeLayer() {
		if (mLayerView != null) {
			mWindowManager.removeView(mLayerView);
			mLayerView = null;
		}
	}

	/**
	 * Creates the draggable button once, with an icon matching FilterEnable, and attaches it with
	 * mFloatParams.
	 */
	public void addFloatingWindow() {
		if (mFloatView == null) {
			mFloatView = new LinearLayout(this);
			if(mSharedPreferences.getBoolean("FilterEnable", false)){
				mFloatView.setBackgroundResource(R.drawable.filter_one_key_open);				
			}else{
				mFloatView.setBackgroundResource(R.drawable.filter_one_key_close);				
			}
			mFloatView.setOnTouchListener(new OnTouchListener() {
				// Raw touch position and window offset captured at ACTION_DOWN; moves are applied
				// relative to them.
				float lastX, lastY;
				int paramX, paramY;

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						lastX = event.getRawX();
						lastY = event.getRawY();
						paramX = mFloatParams.x;
						paramY = mFloatParams.y;
						break;
					case MotionEvent.ACTION_UP:
						// A tap (barely moved) toggles the filter; otherwise snap to the nearest edge
						if (Math.abs(event.getRawX() - lastX) <= 5 && Math.abs(event.getRawY() - lastY) <= 5) {
							// The toggle goes through onStartCommand so preferences, broadcasts
							// and the layer change together; the icon is switched first to show
							// the new state.
							Intent intent = new Intent(LayerService.this, LayerService.class);
							if(mSharedPreferences.getBoolean("FilterEnable", false)){
								mFloatView.setBackgroundResource(R.drawable.filter_one_key_close);
								intent.putExtra(INTENT_MODE, MODE_ONEKEY_ON_FILTER_OFF);
								startService(intent);
							}else{
								mFloatView.setBackgroundResource(R.drawable.filter_one_key_open);
								intent.putExtra(INTENT_MODE, MODE_ONEKEY_ON_FILTER_ON);
								startService(intent);
							}
							break;
						}
						// Snap example with screen width 1080, left edge 300 and measured height
						// 100: 300 + 50 = 350 < 540, so x becomes 0; with left edge 700, 750 >=
						// 540, so x becomes 1080.
						int[] location = new int[2];
						mFloatView.getLocationOnScreen(location);
						if ((location[0] + mFloatView.getMeasuredHeight() / 2) < Utils
								.getScreenWidth(getResources()) / 2)
							mFloatParams.x = 0;
						else {
							mFloatParams.x = Utils.getScreenWidth(getResources());
						}
						mWindowManager.updateViewLayout(mFloatView, mFloatParams);
						break;
					case MotionEvent.ACTION_MOVE:
						// Offset from the ACTION_DOWN point: dragging from raw 100,200 to 160,180
						// with the window at 0,50 moves it to 60,30.
						float dx = (int) (event.getRawX() - lastX);
						float dy = (int) (event.getRawY() - lastY);
						mFloatParams.x = paramX + (int) dx;
						mFloatParams.y = paramY + (int) dy;
						mWindowManager.updateViewLayout(mFloatView,
								mFloatParams);
						break;
					}
					// Consuming every event, ACTION_DOWN included, keeps this listener receiving
					// the rest of the gesture.
					return true;
				}
			});


			mWindowManager.addView(mFloatView, mFloatParams);
			mFloatView.bringToFront();	
		}
	}

	public void removeFloatingWindow() {
		if (mFloatView != null) {
			mWindowManager.removeView(mFloatView);
			mFloatView = null;
		}
	}

	/**
	 * Builds the notification and puts the service in the foreground with it under
	 * NOTIFICATION_ID.
	 */
	public void buildNotification() {
		Intent notifIntent = new Intent(this, LayerService.class);
		// A tap on the notification body turns the layer off but stays in one-key mode, or
		// otherwise stops the whole service.
		if(mSharedPreferences.getBoolean("FilterOneKey", false)){
			notifIntent.putExtra(INTENT_MODE, MODE_ONEKEY_ON_FILTER_OFF);
		}else{
			notifIntent.putExtra(INTENT_MODE, MODE_SERVICE_OFF);
		}
		// Request code 0 with FLAG_UPDATE_CURRENT makes each call replace the extras of the same
		// pending intent, so the tap action follows the current mode.
		PendingIntent contentIntent = PendingIntent.getService(this, 0,
				notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				this);
		builder.setSmallIcon(R.drawable.ic_notifity);
		builder.setWhen(0);
		builder.setContentIntent(contentIntent);
		builder.setTicker("护眼精灵已启用");
		// From Honeycomb on a custom layout is used, whose button opens ScreenFilterActivity;
		// older versions get a plain title and text.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			RemoteViews rv = new RemoteViews(getPackageName(),
					R.layout.custom_notification);
			rv.setOnClickPendingIntent(
					R.id.notification_button,
					PendingIntent.getActivity(this, 0, new Intent(this,
							ScreenFilterActivity.class),
							PendingIntent.FLAG_UPDATE_CURRENT));
			rv.setTextViewText(R.id.notification_title, "护眼精灵");
			rv.setTextViewText(R.id.notification_text, "点击禁用");
			rv.setImageViewResource(R.id.icon, R.drawable.ic_launcher);
			builder.setContent(rv);
		} else {
			builder.setContentTitle("护眼精灵");
			builder.setContentText("点击禁用");
		}
		startForegroundCompat(NOTIFICATION_ID, builder.build());
	}
	
	/**
	 * Works in minutes since midnight. Defaults 20:00 to 6:00 give open 1200 and close 360; at
	 * 23:00 (1380) or 3:00 (180) it returns true, at 12:00 (720) false.
	 */
	public static boolean isFilterEnable(String openTime, String closeTime) {
		boolean enable = true;
		Calendar curCal = Calendar.getInstance();
		int curTime = curCal.get(Calendar.HOUR_OF_DAY) * 60
				+ curCal.get(Calendar.MINUTE);

		Calendar openCal = Utils.parseCalendar(openTime);
		int openMin = openCal.get(Calendar.HOUR_OF_DAY) * 60
				+ openCal.get(Calendar.MINUTE);

		Calendar closeCal = Utils.parseCalendar(closeTime);
		int closeMin = closeCal.get(Calendar.HOUR_OF_DAY) * 60
				+ closeCal.get(Calendar.MINUTE);

		// Equal times mean the window covers the whole day.
		if (openMin != closeMin) {
			// Same-day window, e.g. 8:00 to 17:00: on for 480 <= now < 1020.
			if (openMin <= closeMin) {
				if (curTime < openMin || curTime >= closeMin)
					enable = false;
			} else {
				if (curTime < openMin && curTime >= closeMin)
					enable = false;
			}
		}
		return enable;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i("--LayerService--", "on Create");
		mSharedPreferences = getSharedPreferences("ScreenFilter", MODE_PRIVATE);

		// A system overlay that takes neither focus nor touches, so the tint covers the display
		// without blocking input.
		mLayerParams = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, LayoutParams.TYPE_SYSTEM_OVERLAY,
				LayoutParams.FLAG_NOT_FOCUSABLE
						| LayoutParams.FLAG_NOT_TOUCH_MODAL
						| LayoutParams.FLAG_LAYOUT_IN_SCREEN
						| LayoutParams.FLAG_LAYOUT_INSET_DECOR,
				PixelFormat.TRANSLUCENT);

		
		// Wrap-sized window for the button, also shown over the lock screen; with this gravity x
		// counts from the left edge and y from the vertical middle.
		mFloatParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, LayoutParams.TYPE_SYSTEM_ERROR,
				LayoutParams.FLAG_NOT_FOCUSABLE
				| LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| LayoutParams.FLAG_DISMISS_KEYGUARD, PixelFormat.TRANSLUCENT);
		mFloatParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
		mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		mSharedPreferences.edit().putBoolean("FilterService", true).commit();
		mServiceIntent = new Intent(FILTER_SERVICE_ACTION);
		mSwitchIntent = new Intent(FILTER_SWITCH_ACTION);
		mOneKeyIntent = new Intent(FILTER_ONEKEY_ACTION);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(FILTER_LAYER_ACTION);
		intentFilter.addAction(Intent.ACTION_SCREEN_ON);
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(mReceiver, intentFilter);

		// Empty notification used to stay in the foreground below API 18.
		this.mNotification = new Notification();
		// If the lookup fails both handles stay null and the compat methods fall back to the
		// direct calls.
		try {
			this.mStartForeground = getClass().getMethod("startForeground",
					mStartForegroundSignature);
			this.mStopForeground = getClass().getMethod("stopForeground",
					mStopForegroundSignature);
		} catch (NoSuchMethodException e) {
			mStopForeground = mStartForeground = null;
		}
		// Schedule mode restarts with the layer off and lets TimeThread turn it on inside the
		// window; one-key mode restores the stored layer state. Each request arrives as a separate
		// onStartCommand call.
		if (mSharedPreferences.getBoolean("FilterSwitch", false)) {
			Log.i("--LayerService--", "after kill");
			Intent intent = new Intent(this, LayerService.class);
			intent.putExtra(INTENT_MODE, MODE_SWITCH_ON_FILTER_OFF);
			startService(intent);
		}else if(mSharedPreferences.getBoolean("FilterOneKey", false)){
			Intent intent = new Intent(this, LayerService.class);
			if(mSharedPreferences.getBoolean("FilterEnable", false)){
				intent.putExtra(INTENT_MODE, MODE_ONEKEY_ON_FILTER_ON);	
			}else{
				intent.putExtra(INTENT_MODE, MODE_ONEKEY_ON_FILTER_OFF);	
			}
			startService(intent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("--LayerService--", "on Start Command");
		int mode = 0;
		// A null intent, as on a sticky restart, throws here and leaves mode 0, which reaches the
		// default branch.
		try {
			mode = intent.getIntExtra(INTENT_MODE, -1);
		} catch (Exception e) {
		}
		switch (mode) {
		case MODE_SWITCH_OFF:
			Log.i("--LayerService--", "MODE_SWITCH_OFF");
			isRun = false;
			// Interrupting breaks TimeThread out of its sleep; clearing the field lets a later
			// start create a new thread.
			if (mThread != null && !mThread.isInterrupted()) {
				mThread.interrupt();
				mThread = null;
			}
			if (mTimer != null) {
				mTimer.cancel();
				mTimer.purge();
				mTimer = null;
			}
			stopForegroundCompat(NOTIFICATION_ID);
			mSwitchIntent.putExtra("FilterSwitch", SWITCH_CLOSE);
			sendBroadcast(mSwitchIntent);
			removeLayer();

			mSharedPreferences.edit().putBoolean("FilterService", true)
					.commit();
			mSharedPreferences.edit().putBoolean("FilterEnable", false)
					.commit();
			mSharedPreferences.edit().putBoolean("FilterSwitch", false)
					.commit();

			break;
		case MODE_SWITCH_ON_FILTER_OFF:
			Log.i("--LayerService--", "MODE_SWITCH_ON_FILTER_OFF");
			isRun = true;
			// Only one schedule thread runs; an existing one keeps polling.
			if (mThread == null) {
				mThread = new TimeThread();
				mThread.start();
			}
			// While the installer is on top the timer keeps running, so CheckTask can see it leave
			// and clear isInstall.
			if(!isInstall && mTimer != null ){
				mTimer.cancel();
				mTimer.purge();
				mTimer = null;
			}
			// Below API 18 the service stays in the foreground with the empty notification; from
			// 18 on it leaves the foreground.
			if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN_MR2){
				startForegroundCompat(NOTIFICATION_ID, mNotification);				
			}else{
				stopForegroundCompat(NOTIFICATION_ID);
			}
			mSwitchIntent.putExtra("FilterSwitch", SWITCH_OPEN);
			sendBroadcast(mSwitchIntent);
			removeLayer();

			mSharedPreferences.edit().putBoolean("FilterService", true)
					.commit();
			mSharedPreferences.edit().putBoolean("FilterEnable", false)
					.commit();
			mSharedPreferences.edit().putBoolean("FilterSwitch", true)
					.commit();
			mSharedPreferences.edit().putBoolean("FilterOneKey", false)
			.commit();
			break;
		case MODE_SWITCH_ON_FILTER_ON:
			Log.i("--LayerService--", "MODE_SWITCH_ON_FILTER_ON");
			isRun = true;
			if (mThread == null) {
				mThread = new TimeThread();
				mThread.start();
			}
			startTimer();
			buildNotification();
			mSwitchIntent.putExtra("FilterSwitch", SWITCH_OPEN);
			sendBroadcast(mSwitchIntent);
			// addLayer must come first, since mLayerView is null until then; the color comes from
			// the stored percentage, 30 when unset.
			addLayer();
			mLayerView.setBackgroundColor(ScreenFilterActivity.getFilterColor(mSharedPreferences.getInt("FilterPercent", 30)));
			mSharedPreferences.edit().putBoolean("FilterService", true)
					.commit();
			mSharedPreferences.edit().putBoolean("FilterEnable", true)
					.commit();
			mSharedPreferences.edit().putBoolean("FilterSwitch", true)
					.commit();
			mSharedPreferences.edit().putBoolean("FilterOneKey", false)
			.commit();
			break;
		case MODE_ONEKEY_OFF:
			Log.i("--LayerService--", "MODE_ONEKEY_OFF");
			if (mTimer != null) {
				mTimer.cancel();
				mTimer.purge();
				mTimer = null;
			}
			stopForegroundCompat(NOTIFICATION_ID);
			mOneKeyIntent.putExtra("FilterOneKey", ONEKEY_CLOSE);
			sendBroadcast(mOneKeyIntent);
			removeLayer();
			removeFloatingWindow();
			
			mSharedPreferences.edit().putBoolean("FilterService", true)
					.commit();
			mSharedPreferences.edit().putBoolean("FilterEnable", false)
					.commit();
			mSharedPreferences.edit().putBoolean("FilterOneKey", false)
					.commit();
			break;
		case MODE_ONEKEY_ON_FILTER_OFF:
			Log.i("--LayerService--", "MODE_ONEKEY_ON_FILTER_OFF");
			// When not installing the timer is cancelled and then recreated at once by startTimer,
			// so CheckTask keeps watching the top activity in one-key mode.
			if(!isInstall && mTimer != null ){
				mTimer.cancel();
				mTimer.purge();
				mTimer = null;
			}
			startTimer();
			if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN_MR2){
				startForegroundCompat(NOTIFICATION_ID, mNotification);				
			}else{
				stopForegroundCompat(NOTIFICATION_ID);
			}
			mOneKeyIntent.putExtra("FilterOneKey", ONEKEY_OPEN);
			sendBroadcast(mOneKeyIntent);
			removeLayer();
			mSharedPreferences.edit().putBoolean("FilterService", true)
					.commit();
			mSharedPreferences.edit().putBoolean("FilterEnable", false)
					.commit();
			mSharedPreferences.edit().putBoolean("FilterSwitch", false)
			.commit();
			mSharedPreferences.edit().putBoolean("FilterOneKey", true)
					.commit();
			break;
		case MODE_ONEKEY_ON_FILTER_ON:
			Log.i("--LayerService--", "MODE_ONEKEY_ON_FILTER_ON");
			startTimer();
			buildNotification();
			mOneKeyIntent.putExtra("FilterOneKey", ONEKEY_OPEN);
			sendBroadcast(mOneKeyIntent);
			addLayer();
			mLayerView.setBackgroundColor(ScreenFilterActivity.getFilterColor(mSharedPreferences.getInt("FilterPercent", 30)));
			mSharedPreferences.edit().putBoolean("FilterService", true).commit();
			mSharedPreferences.edit().putBoolean("FilterEnable", true).commit();
			mSharedPreferences.edit().putBoolean("FilterSwitch", false).commit();
			mSharedPreferences.edit().putBoolean("FilterOneKey", true).commit();
			break;
		// Stops thread and timer, broadcasts both closed states and removes both views.
		case MODE_SWITCH_ONEKEY_OFF:
			Log.i("--LayerService--", "MODE_SWITCH_ONEKEY_OFF");
			isRun = false;
			if (mThread != null && !mThread.isInterrupted()) {
				mThread.interrupt();
				mThread = null;
			}
			if (mTimer != null) {
				mTimer.cancel();
				mTimer.purge();
				mTimer = null;
			}
			stopForegroundCompat(NOTIFICATION_ID);
			mSwitchIntent.putExtra("FilterSwitch", SWITCH_CLOSE);
			sendBroadcast(mSwitchIntent);
			
			mOneKeyIntent.putExtra("FilterOneKey", ONEKEY_CLOSE);
			sendBroadcast(mOneKeyIntent);
			removeLayer();
			removeFloatingWindow();

			mSharedPreferences.edit().putBoolean("FilterService", true)
					.commit();
			mSharedPreferences.edit().putBoolean("FilterEnable", false)
					.commit();
			mSharedPreferences.edit().putBoolean("FilterSwitch", false)
					.commit();
			mSharedPreferences.edit().putBoolean("FilterOneKey", false)
					.commit();

			break;
		case MODE_SERVICE_OFF:
			Log.i("--LayerService--", "MODE_SERVICE_OFF");
			mServiceIntent.putExtra("FilterService", SERVICE_STOP);
			sendBroadcast(mServiceIntent);
			stopSelf();
			break;
		case MODE_ONEKEY_FLOAT_WINDOW_SHOW:
			Log.i("--LayerService--", "MODE_ONEKEY_FLOAT_WINDOW_SHOW");
			addFloatingWindow();
			// The icon is set again because an existing button keeps its old icon,
			// addFloatingWindow doing nothing in that case.
			if(mSharedPreferences.getBoolean("FilterEnable", false)){
				mFloatView.setBackgroundResource(R.drawable.filter_one_key_open);				
			}else{
				mFloatView.setBackgroundResource(R.drawable.filter_one_key_close);				
			}
			break;
		case MODE_ONEKEY_FLOAT_WINDOW_DISMISS:
			Log.i("--LayerService--", "MODE_ONEKEY_FLOAT_WINDOW_DISMISS");
			removeFloatingWindow();
			break;
		default:
			break;
		}

		return super.onStartCommand(intent, START_STICKY, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Undoes everything the modes set up and writes all four flags false, so the next onCreate
	 * replays no mode.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i("--LayerService--", "on Destroy");
		isRun = false;
		if (mThread != null && !mThread.isInterrupted()) {
			mThread.interrupt();
			mThread = null;
		}

		if (mTimer != null) {
			mTimer.cancel();
			mTimer.purge();
			mTimer = null;
		}
		stopForegroundCompat(NOTIFICATION_ID);
		removeLayer();
		removeFloatingWindow();
		mSharedPreferences.edit().putBoolean("FilterService", false).commit();
		mSharedPreferences.edit().putBoolean("FilterEnable", false).commit();
		mSharedPreferences.edit().putBoolean("FilterSwitch", false).commit();
		mSharedPreferences.edit().putBoolean("FilterOneKey", false).commit();
		unregisterReceiver(mReceiver);
	}

	/**
	 * Once a second, unless the installer is on top, requests SWITCH_ON_FILTER_ON inside the
	 * window with the layer off, and SWITCH_ON_FILTER_OFF outside it with the layer on, both only
	 * in schedule mode. Going through startService moves the view work into onStartCommand on the
	 * main thread.
	 */
	public class TimeThread extends Thread {
		@Override
		public void run() {
			// One intent is reused; its mode extra is overwritten before each start.
			Intent intent = new Intent(LayerService.this, LayerService.class);
			while (isRun && !isInterrupted()) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// Interrupted when the schedule is switched off: leave without another check.
					e.printStackTrace();
					break;
				}
				if (!isInstall) {
					if (isFilterEnable(mSharedPreferences.getString(
							"open_time", "20:00"),
							mSharedPreferences.getString("close_time", "6:00"))) {
						if ((!mSharedPreferences.getBoolean("FilterEnable", false)) && mSharedPreferences.getBoolean("FilterSwitch", false)) {
							// Records an analytics event for each scheduled switch-on.
							MobclickAgent.onEvent(LayerService.this, "Filter_Launch", "护眼精灵有效启动次数");
							intent.putExtra(INTENT_MODE, MODE_SWITCH_ON_FILTER_ON);
							startService(intent);
						}
					}else{
						if(mSharedPreferences.getBoolean("FilterEnable", false) && mSharedPreferences.getBoolean("FilterSwitch", false)){
							intent.putExtra(INTENT_MODE, MODE_SWITCH_ON_FILTER_OFF);
							startService(intent);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Package names of every activity that answers the home intent with the default category,
	 * queried afresh on each call.
	 */
	private List<String> getHomes() {
        List<String> names = new ArrayList<String>();
        PackageManager packageManager = this.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        for(ResolveInfo ri : resolveInfo){
            names.add(ri.activityInfo.packageName);
        }
        return names;
    }

	/**
	 * Runs on the timer thread every second and reacts only through startService requests, never
	 * touching views itself.
	 */
	public class CheckTask extends TimerTask {
		private ActivityManager mActivityManager;
		private Intent pauseIntent;
		private Intent floatIntent;

		public CheckTask(Context context) {
			mActivityManager = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			pauseIntent = new Intent(context, LayerService.class);
			// The installer branch may overwrite this mode with the one-key variant, which then
			// persists for later ticks.
			pauseIntent.putExtra(INTENT_MODE, MODE_SWITCH_ON_FILTER_OFF);
			floatIntent = new Intent(context, LayerService.class);
		}

		@Override
		public void run() {
			// Only the single most recent task is read.
			List<RunningTaskInfo> runningTaskInfos = mActivityManager
					.getRunningTasks(1);
			ComponentName topActivity = runningTaskInfos.get(0).topActivity;
			String topActivityClassName = topActivity.getPackageName() + "/"
					+ topActivity.getClassName();
			// In one-key mode the button is shown over any launcher or over the package named here
			// and hidden elsewhere; the request repeats every tick.
			if(mSharedPreferences.getBoolean("FilterOneKey", false)){
				if(getHomes().contains(topActivity.getPackageName()) ||
						topActivity.getPackageName().equals("com.telnono.flashlight")){
					floatIntent.putExtra(INTENT_MODE, MODE_ONEKEY_FLOAT_WINDOW_SHOW);
				}else{
					floatIntent.putExtra(INTENT_MODE, MODE_ONEKEY_FLOAT_WINDOW_DISMISS);
				}
				startService(floatIntent);
			}
			// While the package installer is the top activity, isInstall is set and, when the layer
			// is on, the current mode's variant without the layer is requested. With the layer
			// already off nothing is requested, so the mode stays as it is.
			if (topActivityClassName.equalsIgnoreCase(APP_INSTALL)) {
				isInstall = true;		
				if(mSharedPreferences.getBoolean("FilterEnable", false)){
					if(mSharedPreferences.getBoolean("FilterSwitch", false)){
						pauseIntent.putExtra(INTENT_MODE, MODE_SWITCH_ON_FILTER_OFF);		
					}else if(mSharedPreferences.getBoolean("FilterOneKey", false)){
						pauseIntent.putExtra(INTENT_MODE, MODE_ONEKEY_ON_FILTER_OFF);		
					}
					startService(pauseIntent);
				}
			}else {
				isInstall = false;			
			}
		}
	}

}
