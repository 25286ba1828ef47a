/*
 * Keeps one shared flashlight controller for the process and lets a service turn the light on,
 * turn it off, or keep it on for a shaken time window. The static methods work through the static
 * instance. getIstance creates that instance on first use, choosing a subclass from the
 * manufacturer and model. clearMemory and cameraNotAvailable drop the instance again, so the next
 * request builds a new one. A shake turns the light on, shows a notification and starts a
 * background sleep whose Handler message closes the light after three minutes unless the sleep is
 * cancelled first. The isOpenFlashlight flag is shared by all objects and is set by turnOn,
 * turnOff and clearMemory.
 */
package com.telnono.light;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.telnono.common.util.ParallelTask;
import com.telnono.flashlight.R;
import com.telnono.flashlight.ui.home.MainActivity;
import com.telnono.flashlight.util.L;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * 闪光灯操控基类
 */
public abstract class Light implements ICameraInit {
	/** 系统版本 */
	private static int osVer = 0;
	/** 厂商 */
	private static String manufacturer = null;
	// 机型
	private static final String MODEL = android.os.Build.MODEL;
	// 系统版本号
	private static final String RELEASE = android.os.Build.VERSION.RELEASE;
	/** 是否打开 */
	public static boolean isOpenFlashlight = false;

	/** 当前对象 */
	private static Light instance = null;

	/** 获取当前对象 */
	public static Light getIstance(Context activity) {
		// Returns the existing controller without checking the device again; a new one is built
		// only after clearMemory or cameraNotAvailable has set instance to null.
		if (instance != null) {
			return instance;
		}
		instance = getLight(activity, Light.getManufacturer());
		return instance;
	}

	/** 获取当前对象是否存在 */
	public static boolean isExistInstance() {
		return instance != null;
	}

	/**
	 * Unlike getIstance, this method does not store the object it returns in instance, and the old
	 * instance is released but stays referenced.
	 */
	public static Light getIstanceFlashlight(Context activity) {
		if (instance != null) {
			// 清理旧对象
			instance.release();
		}
		return getLight(activity, Light.getManufacturer());
	}

	private static Light getLight(Context activity, String manufacturer) {
		L.e("lishm", manufacturer + RELEASE + MODEL);
		// Manufacturer is checked before model, so an HTC device never reaches the model test; a
		// null manufacturer from a failed lookup matches nothing and falls through.
		if ("HTC".equalsIgnoreCase(manufacturer)) {
			return new LightHTC();
		}

		if ("GT-S5830".equalsIgnoreCase(MODEL)) {
			return new LightSamsungS5830(activity);
		}
		return new LightOther(activity);
	}

	// * * * * * * * 服务控制灯光 * * * * * * * * * /
	/** 服务打开灯光 */
	public static void turnOnForServiceLight(Context activity) {
		// When no controller exists yet, creating one is the whole on-step: LightHTC switches on
		// in its constructor, and other subclasses can switch on later through cameraReady.
		if (isExistInstance()) {
			instance.switchFlashlight(true);
		} else {
			Light.getIstance(activity);
		}
	}

	/** 服务关闭灯光（仅在灯光已打开时） */
	public static void turnOffForServiceLight(Context activity) {
		// Does nothing unless the shared flag says the light is on, so a second off request is
		// ignored.
		if (isOpenFlashlight) {
			if (isExistInstance()) {
				instance.switchFlashlight(false);
			}
		}
	}

	/** 服务停止灯光 */
	public static void stopForServiceLight(Context activity) {
		if (isExistInstance()) {
			instance.clearMemory();
		}
	}

	/** 服务切换灯光：为true时打开灯光，否则关闭 */
	public static void switchForServiceLight(Context activity, boolean startStatus) {
		if (startStatus) {
			Light.turnOnForServiceLight(activity);
		} else {
			Light.turnOffForServiceLight(activity);
		}
	}

	// * * * * * * * 服务晃动控制灯光 * * * * * * * * * /
	/** 摇一摇打开执行延时关闭 */
	public static void shakeOpenForServiceLight(final Context activity) {
		Light.turnOnForServiceLight(activity);
		// The timer and notification go only to an instance that still exists after the on-step.
		if (isExistInstance()) {
			instance.openShakeTimerFlashLight();
			instance.notifitionchoose(activity);
		}
	}

	/** 摇一摇关闭 */
	public static void shakeCloseForServiceLight(final Context activity) {
		if (isExistInstance()) {
			instance.closeShakeTimerFlashLight();
		}
	}

	/**
	 * 摇一摇打开的延时处理
	 */
	private Handler handler = new Handler() {
		// The handler is created when each object is built, so its messages run on that thread's
		// Looper; the worker thread from timeTask only posts to it.
		@Override
		public void handleMessage(Message msg) {
			// Only a timer that was not cancelled gets here; clearMemory cancels it, so it closes the
			// instance that started it.
			if (isExistInstance()) {
				instance.closeShakeTimerFlashLight();
			}
		}
	};

	private Future<?> future;

	// 打开
	private void openShakeTimerFlashLight() {
		// Cancelling first restarts the window: a shake at 0 s and another at 60 s give a close at
		// 240 s instead of 180 s.
		if (future != null) {
			future.cancel(true);
		}
		future = null;
		future = timeTask(handler, 1000 * 60 * 3);
	}

	private void closeShakeTimerFlashLight() {
		if (future != null) {
			future.cancel(true);
		}
		future = null;
		// removeNotificationIcon uses the manager saved by notifitionchoose, so this path expects
		// this object to have shown a notification first.
		removeNotificationIcon();
		clearMemory();
	}

	/**
	 * Runs the wait on ParallelTask and returns its Future; future.cancel(true) interrupts the
	 * sleep, and only a sleep of the full time in milliseconds sends message 0 to handler.
	 */
	private Future timeTask(final Handler handler, final int time) {
		return ParallelTask.getInstance().commitTaskForResponse(new Callable() {
			public Object call() {
				try {
					Thread.sleep(time);
				} catch (InterruptedException e) {
					e.printStackTrace();
					// cancelled: a new shake restarted the window, or the light was cleared
					return null;
				}
				handler.sendEmptyMessage(0);
				return null;
			}
		});
	}

	// * * * * * * * 状态条通知栏以及提示 * * * * * * * * * /
	private int NOTIFICATION_ID = 1;// 通知的ID
	private NotificationManager notificationManager;;

	/**
	 * 通知栏以及提示操作
	 */
	private void notifitionchoose(Context context) {
		// 通知管理器
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		CharSequence tickerText = context.getResources().getText(R.string.notification_ticker_text);
		// 显示标题
		CharSequence contentTitle = context.getResources().getText(R.string.notification_ticker_text);
		// 详细消息内容
		CharSequence contentText = context.getResources().getText(R.string.notification_content_text);

		// 点击通知后启动主界面
		Intent notificationIntent = new Intent(context, MainActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

		// Builds the notification with the legacy field and setLatestEventInfo style; because
		// NOTIFICATION_ID stays 1, each shake replaces the previous notification instead of adding
		// another.
		Notification notification = new Notification();
		// 点击后自动清除
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		notification.icon = R.drawable.ic_notifity;

		notification.tickerText = tickerText;

		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		// 设置点击时候的处理
		notification.contentIntent = contentIntent;

		// 把数据发出来，这个时候通知栏ICON就会显示了
		notificationManager.notify(NOTIFICATION_ID, notification);
	}

	/**
	 * removeNotificationIcon
	 */
	private void removeNotificationIcon() {
		notificationManager.cancel(NOTIFICATION_ID);
	}

	/**
	 * 清除内存
	 */
	public void clearMemory() {
		// Cancels any pending shake timer so its message cannot close a later controller.
		if (future != null) {
			future.cancel(true);
			future = null;
		}
		// On the GT-S5830 model the light is neither turned off nor released here; only the timer
		// and the shared state are reset.
		if (!"GT-S5830".equalsIgnoreCase(MODEL)) {
			// 关闭
			this.turnOff();
			// 清除内存
			this.release();
		}
		// Resets the shared state even when this object is not the stored instance.
		isOpenFlashlight = false;
		instance = null;
	}

	/** 释放内存 */
	public void release() {
	}

	/** 切换灯光 */
	public abstract boolean switchFlashlight(boolean b);

	/**
	 * The base versions only set the shared flag; subclasses call them first and then drive the
	 * hardware.
	 */
	public void turnOn() {
		isOpenFlashlight = true;
	}

	public void turnOff() {
		isOpenFlashlight = false;
	}

	/**
	 * 得到机器信息
	 */
	public static String getDeviceInfo() {
		// Each entry ends in a newline, including the last.
		return "OS: " + getOSVersion() + "\n" + "Manufacturer: " + Light.getManufacturer() + "\n" + "Product: "
				+ android.os.Build.PRODUCT + "\n" + "Model: " + android.os.Build.MODEL + "\n" + "Device: "
				+ android.os.Build.DEVICE + "\n" + "Board: " + android.os.Build.BOARD + "\n";
	}

	/**
	 * 获取系统版本号
	 */
	public static int getOSVersion() {
		// Zero marks a value not yet read; SDK_INT is looked up by reflection once and cached, and
		// if the lookup throws, 3 is cached instead.
		if (osVer == 0) {
			try {
				osVer = android.os.Build.VERSION.class.getDeclaredField("SDK_INT").getInt(null);
			} catch (Exception e) {
				osVer = 3;
			}
		}
		return osVer;
	}

	public static String getManufacturer() {
		// A lookup that throws leaves manufacturer null, so this call returns null and the next
		// call tries again; a null field value is stored and cached as an empty string.
		if (manufacturer == null) {
			try {
				manufacturer = (String) android.os.Build.class.getField("MANUFACTURER").get(null);
				if (manufacturer == null)
					manufacturer = "";
			} catch (Exception e) {
			}
		}
		return manufacturer;
	}

	@Override
	public void cameraReady() {
		// Ignores the callback when no shared instance exists, for example after clearMemory ran
		// before the camera opened.
		if (instance != null) {
			switchFlashlight(true);
		}
	}

	@Override
	public void cameraNotAvailable() {
		if (instance != null) {
			// clearMemory already sets instance to null, so the following assignment leaves the
			// result the same.
			instance.clearMemory();
			instance = null;
		}
	}
}
