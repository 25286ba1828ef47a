/*
 * A sticky background service fetches push messages from a server at most once every seven days
 * and shows stored ones as notifications inside their time windows. onCreate gathers the device
 * model, OS release, device and subscriber IDs and app version. onStartCommand starts a ten-minute
 * MyThread tick that sends what == 1 to handler. Each pass submits pushTask to the single-thread
 * executor when the last fetch is old enough and a network is present, then walks the local push
 * table and notifies eligible rows. pushTask hands pushHandler to the fetch call; pushHandler
 * stamps the fetch time, inserts unseen items by id and triggers another pass.
 */
package com.telnono.flashlight.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.telnono.flashlight.R;
import com.telnono.flashlight.model.PushContentModel;
import com.telnono.flashlight.model.PushModel;
import com.telnono.flashlight.model.PushSModel;
import com.telnono.flashlight.model.PushShowModel;
import com.telnono.flashlight.util.ObjectFactory;
import com.telnono.flashlight.util.TorchDAO;
import com.telnono.flashlight.util.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PushService extends Service {

	/**
	 * Holds "interval", the epoch milliseconds of the last fetch result (read with default 0), and
	 * the SP_ISTIME time string.
	 */
	private SharedPreferences mPushPreferences;

	/**
	 * One worker thread keeps fetches off the main thread and runs them one after another; it is
	 * shut down in onDestroy.
	 */
	private ExecutorService mExcutorService = Executors
			.newSingleThreadExecutor();

	private String model;
	private String mos_version;
	private String mDeviceId;
	private String mSubscriberId;
	private String mVersion;

	/**
	 * Reloaded from preferences at the start of every pass before the seven-day comparison.
	 */
	private long mLastPushTime;
	private TorchDAO mTorchDao;

	// 线程
	private MyThread mThread;
	/**
	 * Preference key under which pushHandler saves Utils.NowTime() after each fetch result.
	 */
	private String SP_ISTIME = "isnowtime";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		mPushPreferences = getSharedPreferences("push", Context.MODE_PRIVATE);

		model = Build.MODEL;
		mos_version = Build.VERSION.RELEASE;

		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		mDeviceId = tm.getDeviceId();// 唯一的设备ID
		mSubscriberId = tm.getSubscriberId();// 唯一的用户ID;
		mVersion = getVersion();

		// Empty IDs and version become "0", so these three request parameters are never empty when
		// pushTask sends them.
		if (TextUtils.isEmpty(mDeviceId)) {
			mDeviceId = "0";
		}

		if (TextUtils.isEmpty(mSubscriberId)) {
			mSubscriberId = "0";
		}

		if (TextUtils.isEmpty(mVersion)) {
			mVersion = "0";
		}

		// Every pass reuses this DAO; pushHandler builds its own only if this is still null.
		mTorchDao = new TorchDAO(getApplicationContext());

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Only the first start command on this instance starts the ten-minute tick; later start
		// commands do not add a second loop.
		if (null == mThread) {
			mThread = new MyThread();
			// The first pass comes 600,000 ms after the first start, not at once.
			handler.postDelayed(mThread, 10 * 60 * 1000);
		}

		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// the tick and the fetch thread end with this instance; a new one starts its own
		handler.removeCallbacksAndMessages(null);
		mExcutorService.shutdown();
	}

	/**
	 * Returns the package versionName; if the lookup throws, it logs and returns a fixed non-empty
	 * string, so onCreate's "0" fallback covers only a null or empty versionName.
	 */
	public String getVersion() {
		String version = null;
		try {
			PackageManager manager = getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			version = info.versionName;
		} catch (Exception e) {
			e.printStackTrace();
			version = "空";
		}
		return version;
	}

	/**
	 * Runs on the main thread; only what == 1 triggers a pass, other messages are ignored.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				mLastPushTime = mPushPreferences.getLong("interval", 0);

				if (Utils.getDateDays(System.currentTimeMillis(), mLastPushTime) >= 7) {// 7天获取一次推送信息
					// With no network (getAPNType returns -1) nothing is fetched and the check
					// repeats on the next tick ten minutes later.
					if (Utils.getAPNType(getApplicationContext()) != -1) {  //判断是否有网络
						mExcutorService.submit(pushTask);
					}
				
				}

				// The notification step runs on every pass whether or not a fetch was submitted; a
				// submitted fetch finishes later and pushHandler then starts its own pass.
				List<PushSModel> lists = mTorchDao.queryPush();

				if (lists != null) {
					for (int i = 0; i < lists.size(); i++) {

						// A row is shown only when now lies in its first/last window, its
						// show-model string resolves to a PushShowModel whose time matches the
						// current hour, its isshow is 0, and its content resolves.
						if (Utils.isNowBetweenTime(lists.get(i).getFirstTime(),
								lists.get(i).getLastTime())) {  //当前时间是否在通知显示时间段内

							if (!TextUtils
									.isEmpty(lists.get(i).getShowModel_t())) {

								PushShowModel pushShowModel = ObjectFactory
										.getInstance()
										.getTorchTask(getApplicationContext())
										.getPushTime(
												lists.get(i).getShowModel_t());

								if (pushShowModel != null) {
									String pt = pushShowModel.getT();
									if (Utils.isNowBetweenhour(pt)&&lists.get(i).getIsshow() == 0) {
										
										PushContentModel pushContentModel = ObjectFactory.getInstance().getTorchTask(PushService.this.getApplicationContext()).getPushContent(lists.get(i).getContent());
										
									      if(pushContentModel!=null){
									      // The row id is both notification id and PendingIntent
									      // request code, so each row gets its own notification;
									      // updateshow then marks it so later passes skip it.
									      notifitionshow(lists.get(i).getTitle(), pushContentModel.getContent(), pushContentModel.getJump(), lists.get(i).getId());
									      mTorchDao.updateshow(lists.get(i).getId());
									      }
									}
								}
							}

						}
					}
				}

			}
		}
	};

	/**
	 * Runs on the executor thread; the fetch call gets pushHandler, which receives the result back
	 * on the main thread.
	 */
	public Runnable pushTask = new Runnable() {

		@Override
		public void run() {
			ObjectFactory.getInstance()
					.getTorchTask(PushService.this.getApplicationContext())
					.getPushData(mVersion, mos_version, model, mDeviceId, mSubscriberId, "72", pushHandler);
		}
	};

	private Handler pushHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				Log.v("Push", "Push Data:" + (msg.obj));

				if (null == mTorchDao) {
					mTorchDao = new TorchDAO(getApplicationContext());
				}

				long now = System.currentTimeMillis();
				// Both timestamps are written before the list is checked, so even a null result
				// restarts the seven-day wait.
				mPushPreferences.edit().putLong("interval", now).commit();
				mPushPreferences.edit()
						.putString(SP_ISTIME, Utils.NowTime()).commit();
				List<PushSModel> lists = mTorchDao.queryPush();
                
				List<PushModel> list = (List<PushModel>) msg.obj;
				if (list != null) {
					// When queryPush returns null every fetched item is inserted; otherwise only
					// items whose id matches no stored row, e.g. stored {3,5} and fetched {5,7}
					// inserts only 7. New rows start with isshow "0" and existing rows are left
					// unchanged.
					if (lists == null) {   //本地数据库是否已有推送信息
						for (int i = 0; i < list.size(); i++) {
							mTorchDao.insertPush(list.get(i).getId(), list
									.get(i).getTitle(), list.get(i)
									.getFirstTime(), list.get(i).getLastTime(),
									list.get(i).getShowModel(), list.get(i)
											.getContent(), "0");
						}
					} else {
						for (int i = 0; i < list.size(); i++) {
							boolean isExist = false;
							for (int j = 0; j < lists.size(); j++) {
								if (list.get(i).getId() == lists.get(j).getId()) {
									isExist = true;
									break;
								}
							}
							
							if (!isExist) {
								mTorchDao.insertPush(list.get(i).getId(), list
										.get(i).getTitle(), list.get(i)
										.getFirstTime(), list.get(i)
										.getLastTime(), list.get(i)
										.getShowModel(), list.get(i)
										.getContent(), "0");
							}
						}
					}
				   // Starts a pass at once so newly inserted items can show without waiting for
				   // the next tick.
				   Message message = new Message();
				   message.what = 1;
				   handler.sendMessage(message);
				}

			}
		}
	};

	/**
	 * The ten-minute tick, posted on the main looper (not a sleeping thread) so it runs on the
	 * looper's clock: it queues the pass and posts itself again 600,000 ms later.
	 */
	public class MyThread implements Runnable {
		@Override
		public void run() {
					Log.v("Push", "After 10 mins age will fetch push data!");

					Message msg = new Message();
					msg.what = 1;
					handler.sendMessage(msg);
					// Posting itself again after each send keeps the loop going until onDestroy
					// removes all callbacks.
					handler.postDelayed(this, 10 * 60 * 1000);
		}
	}

	/**
	 * Logs an analytics event with the title, then posts a sound-playing, auto-cancelling
	 * notification whose ticker and title are both tickerT; tapping it sends a broadcast with
	 * action "COM.INTENT.ACTIVITY" carrying the jump type, id and title.
	 */
	private void notifitionshow(String tickerT, String contentT,
			String intentstr, int id) {
		MobclickAgent.onEvent(this, "PUSH_ZS", tickerT);
		NotificationManager notificationManager = (NotificationManager) getApplicationContext()
				.getSystemService(Context.NOTIFICATION_SERVICE);

		CharSequence tickerText = tickerT;
		CharSequence contentTitle = tickerT;
		CharSequence contentText = contentT;
		Intent notificationIntent = new Intent();
        notificationIntent.setAction("COM.INTENT.ACTIVITY");
        notificationIntent.putExtra("type", intentstr);
        notificationIntent.putExtra("id", id);
        notificationIntent.putExtra("content", tickerT);
        // With flags 0, a PendingIntent already matching this id and intent is returned as it is,
        // keeping its earlier extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, id, notificationIntent, 0);
		Notification notification = new Notification();
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.icon = R.drawable.ic_notifity;
		notification.tickerText = tickerText;
		notification.defaults = Notification.DEFAULT_SOUND;
		notification.setLatestEventInfo(this, contentTitle, contentText,
				pendingIntent);
		notification.contentIntent = pendingIntent;
		notificationManager.notify(id, notification);
	}

}
