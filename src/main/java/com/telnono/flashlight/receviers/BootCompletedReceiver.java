/*
 * Restores the app's background services from saved preferences when a broadcast arrives. The
 * shake service starts when the stored sensitivity is above zero. The push service starts unless
 * is_push was saved as false. The layer service starts in a mode chosen from the ScreenFilter
 * flags.
 */
package com.telnono.flashlight.receviers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.telnono.flashlight.service.LayerService;
import com.telnono.flashlight.service.PushService;
import com.telnono.flashlight.service.SFlashLightService;

/**
 * 
 * 开机加载即时响应广播
 *
 */
public class BootCompletedReceiver extends BroadcastReceiver {
	public static final String SP_KEY_ADJUST_SENSITIVITY = "adjust_sensitivity";
	private SharedPreferences spSetting;
	private SharedPreferences mSharedPreferences;

	/**
	 * The intent's action is never checked, so every broadcast delivered here runs the same
	 * restore steps.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		
		spSetting = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
		mSharedPreferences = context.getSharedPreferences("ScreenFilter", Context.MODE_PRIVATE);
		
		int sensitivity = spSetting.getInt(SP_KEY_ADJUST_SENSITIVITY,
				0); // 获得灵敏度数值
		boolean is_push = spSetting.getBoolean("is_push", true);
		
		// Zero, which is also the value when the key was never saved, means shake is off.
		if(sensitivity > 0){ // 利用灵敏度数值判断开关状态
			Intent shakeIntent = new Intent(context, SFlashLightService.class);
			context.startService(shakeIntent);
		}
		
		if(is_push){
			Intent pushintent = new Intent(context, PushService.class);
			pushintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startService(pushintent);
		}
		
		
		// FilterSwitch takes priority over FilterOneKey; when both are false no layer intent is
		// sent.
		if (mSharedPreferences.getBoolean("FilterSwitch", false)) {
			Intent layerIntent = new Intent(context, LayerService.class);
			layerIntent.putExtra(LayerService.INTENT_MODE, LayerService.MODE_SWITCH_ON_FILTER_OFF);
			context.startService(layerIntent);
		} else if (mSharedPreferences.getBoolean("FilterOneKey", false)) {
			Intent layerIntent = new Intent(context, LayerService.class);
			// Under FilterOneKey, FilterEnable chooses between the filter-on and filter-off modes.
			if (mSharedPreferences.getBoolean("FilterEnable", false))
				
				layerIntent.putExtra(LayerService.INTENT_MODE, LayerService.MODE_ONEKEY_ON_FILTER_ON);
			else
				layerIntent.putExtra(LayerService.INTENT_MODE, LayerService.MODE_ONEKEY_ON_FILTER_OFF);
			context.startService(layerIntent);
		}
		

	}

}
