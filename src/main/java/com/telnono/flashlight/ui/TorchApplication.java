/*
 * Process-wide Application that may switch the light on at start, loads stored settings into the
 * shared TorchConstant from ObjectFactory, sets up the image loader, and starts PushService and
 * DownloadService. It starts and binds SFlashLightService when shake sensitivity is above zero. As
 * that service's ServiceConnection, it keeps the binder so stopService can send a stop flag before
 * unbinding. The static context saved in onCreate lets the static startDownload query the download
 * manager and queue a recommended app, unless a non-failed download for that package already
 * exists.
 */
package com.telnono.flashlight.ui;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.telnono.flashlight.R;
import com.telnono.flashlight.model.Recommend;
import com.telnono.flashlight.service.PushService;
import com.telnono.flashlight.service.SFlashLightService;
import com.telnono.flashlight.ui.download.DownloadManager;
import com.telnono.flashlight.ui.download.DownloadService;
import com.telnono.flashlight.ui.home.ChangeFlashTypeSeekBar;
import com.telnono.flashlight.ui.home.SoundControl;
import com.telnono.flashlight.util.ObjectFactory;
import com.telnono.flashlight.util.SoundEffect;
import com.telnono.flashlight.util.TorchConstant;
import com.telnono.flashlight.util.TorchDAO;
import com.telnono.flashlight.util.Utils;
import com.telnono.light.Light;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class TorchApplication extends Application implements ServiceConnection{
	/**
	 * False only on the first launch, before setConstant writes the key. onCreate reads it after
	 * setConstant to create the desktop shortcut once.
	 */
	private boolean isFirstApp; 
	public static boolean isFindLoaded = false;
	/**
	 * Assigned in onCreate. startDownload depends on it, so it must not run before the Application
	 * has been created.
	 */
	static Context context;
	/**
	 * Non-null only between onServiceConnected and onServiceDisconnected. stopService acts only
	 * while it is set.
	 */
	private SFlashLightService.ToolBoxServiceBinder mBinder;
	private BroadcastReceiver mReceiver;
	private TorchConstant torchConstant;
	@Override
	public void onCreate() {

	 	torchConstant = ObjectFactory.getInstance().getConstantUtil();
	 	//程序开启时启动手电筒
	 	if(torchConstant.autoopen && (torchConstant.flashlightType == ChangeFlashTypeSeekBar.FLASHLIGHT || torchConstant.flashlightType == ChangeFlashTypeSeekBar.SCREEN_FLASHLIGHT)) {
	 		if (torchConstant.systemvoice) {
				SoundControl.playOnce(SoundEffect.SOUND_CLICK_ON_OPEN);//打开音效
			}
	 		ObjectFactory.getInstance().getConstantUtil().isSPPlayedSound = true;
	 		Light.turnOnForServiceLight(getApplicationContext());
	 	}
		super.onCreate();
		initImageLoader(getApplicationContext());
		setConstant();
		// shakesensitivity is loaded by setConstant with a default of 0. The shake service
		// therefore starts only after the user has stored a positive sensitivity.
		if (ObjectFactory.getInstance().getConstantUtil().shakesensitivity>0) {
			initService();
		}
		// setConstant must run first so that isFirstApp holds the value from before it was set to
		// true.
		if (!isFirstApp) {
			Utils.createDeskShortCut(getApplicationContext());
		}
		context = this;
		startDownloadService();
		mReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
			}
		};
		registerReceiver(mReceiver, new IntentFilter(
				"android.intent.action.DOWNLOAD_NOTIFICATION_CLICKED"));
	}

	public static void initImageLoader(Context context) {
		// Load threads run at priority 3 (NORM_PRIORITY 5 minus 2). The memory cache keeps one
		// size per image, disc cache files are named by the MD5 of their URL, and queued tasks run
		// LIFO so the newest request loads first.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context).threadPriority(Thread.NORM_PRIORITY-2)
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.writeDebugLogs() // Remove for releaseapp
				.build();
		// ImageLoader must be initialised before first use. onCreate calls this method during
		// process start.
		ImageLoader.getInstance().init(config);
	}

	public void setConstant(){
		// Defaults when a key is absent: sound on, screen light off, open at start on, sensitivity
		// 0, light type FLASHLIGHT, and the dog option off.
		SharedPreferences preferences=getSharedPreferences(BaseActivity.SP_NAME_SETTING, MODE_PRIVATE);
		ObjectFactory.getInstance().getConstantUtil().systemvoice=preferences.getBoolean(BaseActivity.SP_KEY_VOICE, true);
		ObjectFactory.getInstance().getConstantUtil().screen_ligth=preferences.getBoolean(BaseActivity.SP_SCREEN_LIGTH,false);
		ObjectFactory.getInstance().getConstantUtil().autoopen=preferences.getBoolean(BaseActivity.SP_KEY_START_ON_BOOT, true);
		ObjectFactory.getInstance().getConstantUtil().shakesensitivity=preferences.getInt(BaseActivity.SP_KEY_ADJUST_SENSITIVITY, 0);
		SharedPreferences preferencesType = getSharedPreferences(BaseActivity.SP_TYPE_FLASHLIGHT, MODE_PRIVATE);
		ObjectFactory.getInstance().getConstantUtil().flashlightType = preferencesType.getInt(BaseActivity.SP_KEY_LIGHT_TYPE, ChangeFlashTypeSeekBar.FLASHLIGHT);
		ObjectFactory.getInstance().getConstantUtil().alarmdog= preferences.getBoolean(BaseActivity.Sp_KEY_DOG, false);
		SharedPreferences themeSp = getSharedPreferences(BaseActivity.SP_NAME_THEME, MODE_PRIVATE);
		// The first time the theme file lacks skin_first = 1, default skin 0 and the three default
		// text colours are written. Each put is committed on its own.
		if (themeSp.getInt(BaseActivity.Sp_KEY_SKIN_FIRST, 0) != 1) {
			themeSp.edit().putInt(BaseActivity.Sp_KEY_SKIN_FIRST, 1).commit();
			themeSp.edit().putInt(BaseActivity.SP_KEY_SKIN, 0).commit();
			themeSp.edit().putInt(BaseActivity.SP_KEY_THEME_TEXT_NORMAL, getResources().getColor(R.color.tran_black)).commit();
			themeSp.edit().putInt(BaseActivity.SP_KEY_THEME_TEXT_LIGHT, getResources().getColor(R.color.orange)).commit();
			themeSp.edit().putInt(BaseActivity.SP_KEY_THEME_TEXT_KUAIJIE, getResources().getColor(R.color.kuaijie)).commit();
		}
		SharedPreferences lauchAppSP = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// An absent key means the first launch. It is set to true just below, so later launches
		// read true.
		isFirstApp = lauchAppSP.getBoolean(BaseActivity.SP_KEY_FIRST_APP,
				false);
		boolean isV400 = lauchAppSP.getBoolean("isV400", false);
		if (!isFirstApp) {
			lauchAppSP.edit().putBoolean(BaseActivity.SP_KEY_FIRST_APP, true).commit();
		}
		// A one-time step keyed by the isV400 flag in the default preferences. It resets the skin
		// to 0 and deletes the stored skins through TorchDAO, then sets the flag so the step never
		// repeats.
		if (!isV400) {
			lauchAppSP.edit().putBoolean("isV400", true).commit();
			themeSp.edit().putInt(BaseActivity.SP_KEY_SKIN, 0).commit();
			TorchDAO torchDAO = new TorchDAO(getApplicationContext());
			torchDAO.deleteSkins();
		}
		// PushService is started on every call to setConstant.
		Intent i = new Intent(this, PushService.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startService(i);
		// Each read falls back to the same colour resources used for the first-run defaults.
		// distinguishability falls back to the current screen width in pixels, e.g. 1080 on a
		// screen 1080 pixels wide.
		int nomalColor = themeSp.getInt(BaseActivity.SP_KEY_THEME_TEXT_NORMAL, getResources().getColor(R.color.tran_black));
		int lightColor = themeSp.getInt(BaseActivity.SP_KEY_THEME_TEXT_LIGHT, getResources().getColor(R.color.orange));
		int shortcutColor = themeSp.getInt(BaseActivity.SP_KEY_THEME_TEXT_KUAIJIE, getResources().getColor(R.color.kuaijie));
		int distinguishability = themeSp.getInt(BaseActivity.SP_KEY_THEME_DISTINGUISHABILIY, getResources().getDisplayMetrics().widthPixels);
		ObjectFactory.getInstance().getConstantUtil().distinguishability = distinguishability;
		ObjectFactory.getInstance().getConstantUtil().textNormal = nomalColor;
		ObjectFactory.getInstance().getConstantUtil().textLight = lightColor;
		ObjectFactory.getInstance().getConstantUtil().shortcut= shortcutColor;
	}
	/**
	 * The service is both started and bound, so it keeps running after unbind until stopService is
	 * called. This Application receives the binder in onServiceConnected.
	 */
	public void initService() {
		Intent i = new Intent(this, SFlashLightService.class);
		startService(i);
		bindService(i, this, Context.BIND_AUTO_CREATE);
	}

	public void stopService() {
		// The shake flag is cleared even when the service was never bound.
		ObjectFactory.getInstance().getConstantUtil().shake = false;
		// The stop flag is sent through the binder before unbinding and stopping. Any exception,
		// such as unbindService throwing when nothing is bound, is ignored.
		try {
			if (mBinder != null) {
				Intent i = new Intent(this, SFlashLightService.class);
				Bundle bundle = new Bundle();
				bundle.putBoolean("stop", true);
				mBinder.setServiceFlag(bundle);
				unbindService(this);
				stopService(i);
			}
		} catch (Exception e) {
			
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// The cast holds only for the binder that SFlashLightService returns in this process.
		mBinder = (SFlashLightService.ToolBoxServiceBinder) service;
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Called when the service's process dies unexpectedly. Clearing the binder makes
		// stopService skip the unbind.
		mBinder = null;
	}

	private void startDownloadService() {
		Intent i = new Intent();
		i.setClass(this, DownloadService.class);
		startService(i);
	}

	public static void startDownload(Recommend recommend) {
		// Logs the Umeng event App_DL with the app name, using the static context set in onCreate.
		MobclickAgent.onEvent(context, "App_DL", recommend.appname);
		Uri uri = Uri.parse(recommend.appdown);
		Uri sdUri = Uri.parse(recommend.icon);
		DownloadManager.Query query = new DownloadManager.Query()
				.setOnlyIncludeVisibleInDownloadsUi(true);
		Cursor cursor = null;
		try {
			DownloadManager downloadManager = null;
			HashMap<String, Integer> pkgNameStatus = new HashMap<String, Integer>();

			downloadManager = new DownloadManager(context.getContentResolver(),
					context.getPackageName());

			int columnStatus;
			String pkgName;
			
			// newest downloads first
			cursor = downloadManager.query(query.orderBy("_id", DownloadManager.ORDER_DESCENDING));
			// An empty cursor leaves the map empty, which leads to the enqueue branch.
			if (cursor.moveToFirst()) {
				int index = 0;
				do {
					pkgName = cursor.getString(cursor
							.getColumnIndexOrThrow("package_name"));
					columnStatus = cursor.getInt(cursor
							.getColumnIndexOrThrow("status"));
					
					// for test log
					System.out.println("packageName: " + pkgName + ", " + columnStatus);
					if (TextUtils.isEmpty(pkgName)) {
						// Rows with no package name get unique keys ("null package name 0", "… 1",
						// …) so they neither collide nor match an applink.
						pkgName = "null package name " + index;
						index++;
					}
					// Rows come newest first, so for a repeated package the newest row's status
					// is kept.
					if (!pkgNameStatus.containsKey(pkgName)) {
						pkgNameStatus.put(pkgName, columnStatus);
					}
				} while (cursor.moveToNext());
			}

			System.out.println(pkgNameStatus);
			// applink is also set as the request's package name below, so a download enqueued here
			// is found on the next call. A failed one is enqueued again.
			if (pkgNameStatus.containsKey(recommend.applink)
					&& pkgNameStatus.get(recommend.applink) != DownloadManager.STATUS_FAILED) {
				// For example, with map {"pkg.a": STATUS_SUCCESSFUL} and applink "pkg.a", the
				// completed-download toast with the app name is shown and nothing is enqueued.
				int status = pkgNameStatus.get(recommend.applink);
				switch (status) {
				case DownloadManager.STATUS_PENDING:
				case DownloadManager.STATUS_RUNNING:
					Toast.makeText(context, "正在下载...", Toast.LENGTH_SHORT).show();
					break;
				// A paused download shows the same toast as a running one.
				case DownloadManager.STATUS_PAUSED:
					Toast.makeText(context, "正在下载...", Toast.LENGTH_SHORT).show();
					break;
				case DownloadManager.STATUS_SUCCESSFUL:
					Toast.makeText(context,
							new StringBuilder().append(recommend.appname)
									.append("已下载完成").toString(), Toast.LENGTH_SHORT)
							.show();
					break;
				// Any other status shows nothing.
				default:
					break;
				}
			} else {
				// The request is queued only when external storage is mounted. Otherwise a toast
				// reports that the download cannot start.
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					DownloadManager.Request request = new DownloadManager.Request(
							uri);
					request.setDestinationInExternalPublicDir(
							Environment.DIRECTORY_DOWNLOADS, "/");
					request.setTitle(recommend.appname);
					request.setIconUri(sdUri);
					request.setPackageName(recommend.applink);
					downloadManager.enqueue(request);
					Toast.makeText(context,
							new StringBuilder().append(recommend.appname)
									.append("开始下载").toString(), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(context, "SD卡未挂载或空间不足，不能下载",
							Toast.LENGTH_SHORT).show();
				}
			}
		} catch (Exception e) {
			// String.valueOf turns a null exception message into the text "null" for the log call.
			Log.e("DownloadManager", String.valueOf(e.getMessage()));
			e.printStackTrace();
		} finally {
			// Runs on every path, including exceptions. The cursor stays null if the failure came
			// before the query returned.
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}
