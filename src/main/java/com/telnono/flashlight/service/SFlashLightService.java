/*
 * A sticky service toggles the flashlight whenever the shared shake detector reports a shake.
 * onCreate reads the sensitivity from the "setting" preferences, makes itself the detector's
 * listener, sets the threshold, and registers receivers that stop the detector on screen-off and
 * start it again on screen-on. onStartCommand saves the start intent and starts the detector.
 * onDestroy stops the detector, unregisters both receivers and restarts the service with the saved
 * intent unless a bound client set "stop" in the bundle. Static helpers query ActivityManager and
 * PackageManager for home apps and foreground state.
 */
package com.telnono.flashlight.service;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.telnono.flashlight.hardware.ShakeDetector;
import com.telnono.flashlight.ui.home.MainActivity;
import com.telnono.flashlight.util.ObjectFactory;
import com.telnono.flashlight.util.TorchConstant;
import com.telnono.light.Light;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class SFlashLightService extends Service implements
		ShakeDetector.OnShakeListener {

	private static final String TAG = "ToolboxService";
	private static final String PREF_POCKET_MODE = "pocket_mode";
	private static final String PREF_PRIORITY_MODE = "priority_mode";
	private static final int VIBRATE_MILLISECOND = 40;
	/**
	 * Returned from every onBind, giving bound clients the service instance and setServiceFlag.
	 */
	private final IBinder binder = new ToolBoxServiceBinder();
	/**
	 * Never changed in this class, so every handled shake vibrates.
	 */
	private boolean mVibrateOnShake = true;
	private Notification notification = null;
	/**
	 * Set by a bound client through setServiceFlag; read only in onDestroy.
	 */
	private Bundle bundle;
	private Vibrator mVibrator;
	private SharedPreferences spSetting;
	/**
	 * Result of the last start made by the screen-on receiver.
	 */
	private boolean isshakestart = false;
	public static final String SP_KEY_ADJUST_SENSITIVITY = "adjust_sensitivity";

	/**
	 * Last intent passed to onStartCommand; onDestroy restarts the service with it.
	 */
	private Intent intent = null;
	/**
	 * Saved sensitivity, 0 when none has been stored.
	 */
	private int ADJUST_SENSITIVITY = 0;
	/**
	 * Static, so one value is shared by all instances; isLauncherRunning writes it.
	 */
	private static  String topActivityName;

	public class ToolBoxServiceBinder extends Binder {

		public SFlashLightService getService() {
			return SFlashLightService.this;
		}

		/**
		 * Stores the bundle itself; passing one with "stop" true before stopping keeps onDestroy
		 * from restarting the service.
		 */
		public void setServiceFlag(Bundle bundle) {
			getService().bundle = bundle;
		}
	}

	/**
	 * Does nothing unless the pocket-mode preference is true; then it starts or stops
	 * PocketDetectorService.
	 */
	private void invokePocketDetectorService(boolean startOrStop) {

		if (this.getPocketMode()) {
			if (startOrStop) {
				Intent intentpocket = new Intent();
				intentpocket.setClass(this, PocketDetectorService.class);
				startService(intentpocket);

			} else {
				Intent intentpocket = new Intent();
				intentpocket.setClass(this, PocketDetectorService.class);
				stopService(intentpocket);
			}
		}

	}

	private boolean getPocketMode() {
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
				PREF_POCKET_MODE, false);
	}

	/**
	 * Reads the default preferences, false when the key is absent.
	 */
	private boolean getPriorityMode() {
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
				PREF_PRIORITY_MODE, false);
	}

	Handler handler = new Handler();

	@Override
	public void onCreate() {
		super.onCreate();
		System.out.println("<>>>>>>>>oncreate");
		spSetting = this.getSharedPreferences("setting",
				Context.MODE_PRIVATE);
		ADJUST_SENSITIVITY = spSetting.getInt(SP_KEY_ADJUST_SENSITIVITY, 0);

		// Both calls go through ObjectFactory, so the listener and threshold land on the detector
		// it hands out for the application context.
		ObjectFactory.getInstance().getShakeDetector(getApplicationContext())
				.setListenershake(this);
		ObjectFactory.getInstance().getShakeDetector(getApplicationContext())
				.setShakeThreshold(ADJUST_SENSITIVITY);

		mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		// Each receiver registered here is unregistered in onDestroy, so the two must stay paired.
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		registerReceiver(mScreenOffReceiver, filter);
		
		IntentFilter filterScreenOn = new IntentFilter(Intent.ACTION_SCREEN_ON);
		registerReceiver(mScreenOnReceiver, filterScreenOn);

	}

	private BroadcastReceiver mScreenOffReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			ObjectFactory.getInstance()
					.getShakeDetector(getApplicationContext()).stop();
		}
	};

	private BroadcastReceiver mScreenOnReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			isshakestart = ObjectFactory.getInstance()
					.getShakeDetector(getApplicationContext()).start();
			// On failure the detector stays stopped until the next screen-on or start command.
			if (!isshakestart) {
				Toast.makeText(getApplicationContext(), "摇晃功能启动失败，请重新启动！",
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		this.intent = intent;
		ObjectFactory.getInstance().getConstantUtil().shake = true;
		// If start() throws UnsupportedOperationException, a toast shows and stopSelf leads to
		// onDestroy, which restarts with the saved intent unless the bundle's "stop" flag is set.
		try {
			ObjectFactory.getInstance()
					.getShakeDetector(getApplicationContext()).start();
			try {
				getPriorityMode();
			} catch (Exception e) {

				e.printStackTrace();
			}

		} catch (UnsupportedOperationException e) {
			Toast.makeText(this, " 启动服务失败", Toast.LENGTH_LONG).show();
			this.stopSelf();
		}

		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.e("service", "service operation bind");
		return binder;
	}

	public void stopShakeAccelerometer() {
		System.out.println("stopShakeAccelerometer");

	}

	public void startShakeAccelerometer() {
		System.out.println("startShakeAccelerometer");

		ObjectFactory.getInstance().getShakeDetector(getApplicationContext())
				.start();
	}

	/**
	 * Returns the package names of activities that handle HOME; the list is created only when at
	 * least one resolves, so with none it returns null.
	 */
	private static List<String> getAllTheLauncher(Context context) {
		List<String> names = null;
		PackageManager pkgMgt = context.getPackageManager();
		Intent it = new Intent(Intent.ACTION_MAIN);
		it.addCategory(Intent.CATEGORY_HOME);
		List<ResolveInfo> ra = pkgMgt.queryIntentActivities(it, 0);
		if (ra.size() != 0) {
			names = new ArrayList<String>();
		}
		for (int i = 0; i < ra.size(); i++) {
			String packageName = ra.get(i).activityInfo.packageName;
			names.add(packageName);
		}
		return names;
	}

	/**
	 * True when any listed running service, up to 1000, belongs to exactly the given package; a
	 * SecurityException leaves it false.
	 */
	public static boolean isServiceStarted(Context context, String PackageName) {
		boolean isStarted = false;
		try {
			ActivityManager mActivityManager = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			int maxServices = 1000;

			List<RunningServiceInfo> mRunningService = mActivityManager
					.getRunningServices(maxServices);

			for (RunningServiceInfo amService : mRunningService) {
				if (amService.service.getPackageName().compareTo(PackageName) == 0) {
					isStarted = true;
					break;
				}
			}

		} catch (SecurityException e) {
			e.printStackTrace();
		}
		return isStarted;
	}

	/**
	 * True when this app's process runs at foreground importance and at least one home app
	 * resolves. It also records the top activity's class name in topActivityName.
	 */
	public static boolean isLauncherRunning(Context context) {
		boolean result = false;
		List<String> names = getAllTheLauncher(context);
		ActivityManager mActivityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> appList = mActivityManager
				.getRunningAppProcesses();

		// Takes the single most recent task and reads its top activity.
		RunningTaskInfo cinfo = mActivityManager.getRunningTasks(1).get(0);
		ComponentName component = cinfo.topActivity;
		topActivityName = component.getClassName(); // 页面名
		System.out.println(">>>>>>> " + topActivityName);
		for (RunningAppProcessInfo running : appList) {
			if (running.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				for (int i = 0; i < names.size(); i++) {
					if (context.getApplicationContext().getPackageName()
							.equals(running.processName)) {
						result = true;
						break;
					}
				}

			}

		}

		return result;

	}

	/**
	 * Same test as isLauncherRunning but for background importance, and it does not record the top
	 * activity.
	 */
	public static boolean isRunningBackground(Context context) {

		boolean result = false;
		List<String> names = getAllTheLauncher(context);
		ActivityManager mActivityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> appList = mActivityManager
				.getRunningAppProcesses();
		for (RunningAppProcessInfo running : appList) {
			if (running.importance == RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
				for (int i = 0; i < names.size(); i++) {
					if (context.getApplicationContext().getPackageName()
							.equals(running.processName)) {
						result = true;
						break;
					}
				}

			}
		}
		return result;
	}

	/**
	 * Unlike getAllTheLauncher it always returns a list, possibly empty, and resolves with
	 * MATCH_DEFAULT_ONLY.
	 */
	public static List<String> getHomes(Context context) {
		List<String> names = new ArrayList<String>();
		PackageManager packageManager = context.getPackageManager();
		// 属性
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(
				intent, PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo ri : resolveInfo) {
			names.add(ri.activityInfo.packageName);
		}
		return names;
	}

	/**
	 * True when the top activity of the most recent task belongs to one of the home packages.
	 */
	public static boolean isHome(Context context) {
		ActivityManager mActivityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningTaskInfo> rti = mActivityManager.getRunningTasks(1);
		List<String> homePackageNames = getHomes(context);
		return homePackageNames.contains(rti.get(0).topActivity
				.getPackageName());
	}

	private void startActivity() {

		Intent intent = new Intent();
		// A service has no activity task, so NEW_TASK is needed to start an activity from it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setClass(this, MainActivity.class);
		startActivity(intent);
	}

	/**
	 * Ignored while TorchConstant.isRunApp is true; otherwise it flips the light according to
	 * Light.isOpenFlashlight, logs an analytics event only when opening, and vibrates 40 ms. Any
	 * exception is shown as a long toast.
	 */
	public void onShake() {
		System.out.println("摇晃 来了 搞定他》》》》》");

		try {
			
			if (!(TorchConstant.isRunApp)) {  //如果应用是启动状态时不支持摇晃
				
				if (!Light.isOpenFlashlight) {
					MobclickAgent.onEvent(getApplicationContext(), "Shakeswitch", "摇晃开关");
					Light.shakeOpenForServiceLight(getApplicationContext());
				} else {
					Light.shakeCloseForServiceLight(getApplicationContext());
				}
				if (mVibrateOnShake) {
					// 设置震动的时间
					mVibrator.vibrate(VIBRATE_MILLISECOND);
				}
			}
		} catch (Exception e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		ObjectFactory.getInstance().getShakeDetector(getApplicationContext())
				.stop();

		unregisterReceiver(mScreenOffReceiver);
		unregisterReceiver(mScreenOnReceiver);

		if (bundle != null) {
			// A bundle without the "stop" key reads false, so the service still restarts.
			boolean shouldExit = bundle.getBoolean("stop");
			if (shouldExit) {
				return;
			}
		}
		// intent stays null when the service was only bound and never started, so nothing restarts
		// then.
		if (intent != null)
			this.startService(intent);

	}

	@Override
	public void onRebind(Intent intent) {
		Log.d(TAG, "onReBind");

		super.onRebind(intent);
	}

	/**
	 * Broadcasts action "servicetoactivity" with the given name under the extra "servicesbro".
	 */
	private void sendBroadcastActivity(String topActivityName){
		Intent intentbro = new Intent();
		intentbro.setAction("servicetoactivity");
		intentbro.putExtra("servicesbro", topActivityName);
		sendBroadcast(intentbro);
	}
}
