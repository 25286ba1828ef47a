/*
 * Flashes the camera light while a call rings, but only if incoming_call_flash is on and the
 * current time lies in the saved window. onReceive reads the call state. Ringing sets the static
 * isLedFlash flag and schedules the runnable, which toggles the light and reposts itself. Idle or
 * off-hook clears the flag, removes pending callbacks and stops the light. Because the flag and
 * context are static, a later broadcast handled by a different receiver instance still ends a loop
 * that an earlier instance started.
 */
package com.telnono.flashlight.receviers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.telnono.flashlight.util.Utils;
import com.telnono.light.Light;

import java.util.Calendar;

public class IncomingCallReceiver extends BroadcastReceiver {
	private static final String TAG = "IncomingCallReceiver";
	private static final String INTENT = "android.intent.action.PHONE_STATE";
	private boolean isFlash;
	private String open_time;
	private String close_time;
	private TelephonyManager telephonyManager;
	private SharedPreferences mSharedPreferences; 
	private static boolean isLedFlash;
	private boolean isLedOpen;
	private Handler handler;
	private static Context mContext;
	
	/**
	 * A no-argument Handler binds to the constructing thread's Looper, so the light toggles run on
	 * that thread.
	 */
	public IncomingCallReceiver() {
		this.handler = new Handler();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals(INTENT)) {
			mContext = context;
			mSharedPreferences = context.getSharedPreferences("IncomingCall", Context.MODE_PRIVATE);
			isFlash = mSharedPreferences.getBoolean("incoming_call_flash", false);
			if(isFlash) {
				telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
				switch (telephonyManager.getCallState()) {
				case TelephonyManager.CALL_STATE_IDLE:
					Log.v(TAG, "CALL_STATE_IDLE");
					// Clearing the static flag also stops a loop posted on another instance's
					// handler, at that loop's next run.
					isLedFlash = false;
					handler.removeCallbacks(runnable);
					Light.stopForServiceLight(mContext);
					break;
				case TelephonyManager.CALL_STATE_RINGING:
					Log.v(TAG, "CALL_STATE_RINGING");
					if(isFlash) {
						open_time = mSharedPreferences.getString("open_time", "20:00");
						close_time = mSharedPreferences.getString("close_time", "7:00");
						if(isIncomingCallLedFlash(open_time, close_time)) {
							isLedFlash = true;
							// The first toggle comes after 100 ms and later ones every 500 ms.
							handler.postDelayed(runnable, 100);
						}
					}
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					Log.v(TAG, "CALL_STATE_OFFHOOK");
					isLedFlash = false;
					handler.removeCallbacks(runnable);
					Light.stopForServiceLight(mContext);
					break;
				default:
					break;
				}
				
			}
		}
	}

	// 来电时每500毫秒切换一次闪光灯，直到停止闪烁
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			if (isLedFlash) {
				// isLedOpen alternates on each run, so the light is on for 500 ms, then off for
				// 500 ms.
				isLedOpen = !isLedOpen;
				Light.switchForServiceLight(mContext, isLedOpen);
				handler.postDelayed(runnable, 500);
				
			}else {
				// Runs once after the flag clears, so the loop ends with the light off.
				Light.stopForServiceLight(mContext);
			}
		}
	};

	// 当前时间是否在开启与关闭时间之间（可跨越午夜），两者相同时总是闪烁
	private boolean isIncomingCallLedFlash(String openTime, String closeTime) {
		boolean result = true;
		Calendar curCal = Calendar.getInstance();
		// Times are reduced to minutes since midnight; for example 20:00 becomes 1200 and 7:00
		// becomes 420.
		int curMin = curCal.get(Calendar.HOUR_OF_DAY) * 60 + curCal.get(Calendar.MINUTE);
		Calendar openCal = Utils.parseCalendar(openTime);
		int openMin = openCal.get(Calendar.HOUR_OF_DAY) * 60 + openCal.get(Calendar.MINUTE);
		Calendar closeCal = Utils.parseCalendar(closeTime);
		int closeMin = closeCal.get(Calendar.HOUR_OF_DAY) * 60 + closeCal.get(Calendar.MINUTE);
		if(openMin != closeMin) {
			if(openMin > closeMin) {
				// With 1200 and 420, 13:00 (780) is below open and at or above close, so it gives
				// no flash, while 23:00 (1380) and 3:00 (180) both flash.
				if(curMin < openMin && curMin >= closeMin) {
					result = false;
				}
			} else {
				// For a window such as 9:00 to 17:00 (540 to 1020), a flash happens only when 540
				// <= current < 1020.
				if(curMin < openMin || curMin >= closeMin) {
					result = false;
				}
			}
		}
		return result;
	}
}
