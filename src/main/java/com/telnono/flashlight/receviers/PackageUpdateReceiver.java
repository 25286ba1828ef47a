package com.telnono.flashlight.receviers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.telnono.flashlight.service.LayerService;
import com.telnono.flashlight.service.PushService;
import com.telnono.flashlight.service.SFlashLightService;

/**
 * 
 * 自身更新跟新即时响应广播
 *
 */
public class PackageUpdateReceiver extends BroadcastReceiver {
	private static final int PACKAGE_NAME_START_INDEX = "package:".length();
	public static final String PACKAGE_NAME = "com.telnono.flashlight";
	public static final String SP_KEY_ADJUST_SENSITIVITY = "adjust_sensitivity";
	private SharedPreferences share_pre_fer_set;
	private SharedPreferences mSharedPreferences;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)) {
			Log.i("updlog", "ACTION_PACKAGE_REPLACED");
			String packageName = intent.getDataString().substring(
					PACKAGE_NAME_START_INDEX);
			Log.i("updlog", packageName);
			if (packageName.equals(PACKAGE_NAME)) {
				
				share_pre_fer_set = context.getSharedPreferences("setting", 0);
				mSharedPreferences = context.getSharedPreferences("ScreenFilter", 0);
				
				int sensitivity = share_pre_fer_set.getInt(SP_KEY_ADJUST_SENSITIVITY,
						0); // 获得灵敏度数值
				boolean is_push = share_pre_fer_set.getBoolean("is_push", true);
				
				if(sensitivity > 0){ // 利用灵敏度数值判断开关状态
					Intent intenta = new Intent(context, SFlashLightService.class);
					context.startService(intenta);
				}
				
				if(is_push){
					Intent pushintent = new Intent(context, PushService.class);
					pushintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startService(pushintent);
				}
				
				
				if (mSharedPreferences.getBoolean("FilterSwitch", false)) {
					Intent layerIntent = new Intent(context, LayerService.class);
					layerIntent.putExtra("mode", 101);
					context.startService(layerIntent);
				} else if (mSharedPreferences.getBoolean("FilterOneKey", false)) {
					Intent layerIntent = new Intent(context, LayerService.class);
					if (mSharedPreferences.getBoolean("FilterEnable", false))
						
						layerIntent.putExtra("mode", 105);
					else
						layerIntent.putExtra("mode", 104);
					context.startService(layerIntent);
				}
				
			}
		}
	}

}
