/*
 * Abstract base for the app's activities that sends the volume keys to the music stream, runs the
 * subclass setup hooks in a fixed order each time the content view changes, reports resume and
 * pause to the Umeng analytics agent, and calls clearMemory on destroy. It also holds shared
 * constants: Umeng event ids, SharedPreferences file names and keys, and integer ids used by the
 * home and find pages.
 */
package com.telnono.flashlight.ui;

import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.umeng.analytics.MobclickAgent;

public abstract class BaseActivity extends FragmentActivity{
	/**
	 * Event ids passed to Umeng analytics calls.
	 */
	public static final String UMENG_TIMEING = "timing";
	public static final String UMENG_SKIN = "skin";
	public static final String UMENG_ALERT = "alert";
	public static final String UMENG_LED_TYPE = "LED_Type";
	public static final String UMENG_UPDATE_DOWNLOAD = "update";
	public static final String UMENG_SCREEN_CHANGE = "pingmudeng";
	public static final String UMENG_SHAKESWITCH = "Shakeswitch";
	public static final String UMENG_HELP = "Help";
	
	public static final String UMENG_FLASHSCREEN_SHOW = "SP-Show";
	public static final String UMENG_FLASHSCREEN_DOWNLOAD = "SP-Download";
	public static final String UMENG_HUANLING_APP = "huanliangapp";
	/**
	 * SharedPreferences
	 */
	public static final String SP_NAME_SETTING = "setting";
	/**
	 * Some of these strings are SharedPreferences file names passed to getSharedPreferences
	 * (SP_NAME_SETTING, SP_NAME_THEME, SP_TYPE_FLASHLIGHT), and the rest are keys inside those
	 * files, as TorchApplication.setConstant uses them.
	 */
	public static final String SP_KEY_VOICE = "is_voice";
	public static final String SP_SCREEN_LIGTH = "is_ligth";
	public static final String SP_KEY_SHAKE = "is_shake";
	public static final String SP_KEY_AUTO_CLOSE_fLASHLIGHT = "AUTO_close_flashlight";
	public static final String Sp_KEY_SKIN_FIRST = "skin_first";
	public static final String SP_KEY_START_ON_BOOT = "is_start_on_boot";
	public static final String SP_KEY_ADJUST_SENSITIVITY = "adjust_sensitivity";
	public static final String SP_NAME_THEME = "themes";
	public static final String SP_KEY_SKIN = "skins_theme";
	public static final String SP_TYPE_FLASHLIGHT = "type_flashligth";
	public static final String SP_KEY_LIGHT_TYPE = "lightType";
	public static final String SP_KEY_THEME_TEXT_NORMAL = "normal";
	public static final String SP_KEY_THEME_TEXT_LIGHT = "light";
	public static final String SP_KEY_THEME_TEXT_KUAIJIE = "shortcut";
	public static final String SP_KEY_THEME_DISTINGUISHABILIY = "distinguishability";
	public static final String SP_KEY_THEME_CODE = "code";
	public static final String Sp_KEY_DOG = "is_dog";
	public static final String Sp_KEY_PUSH = "is_push";
	public static final String SP_KEY_LAST_FETCH_TIME= "last_fetch_time";
	public static final String SP_KEY_SHAKE_COUNT = "shake_count";
	public static final String SP_KEY_FIRST_APP = "isfirst";
	
	// 主页
	public static final int MAIN_LEFT_CID = 37;
	public static final int MAIN_RIGHT_CID = 36; 
	
	// find页
	public static final int FIND_TYPE_1_CID = 35;
	public static final int FIND_TYPE_2_CID = 40;
	public static final int FIND_TYPE_3_CID = 38;
	
	 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// While this activity is in front, the hardware volume keys adjust STREAM_MUSIC rather
		// than the default stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

	}
	
	@Override
	public void onContentChanged() {
		super.onContentChanged();
		// onContentChanged fires after setContentView, so findViewById already works in initView.
		// Listeners are attached before data is loaded. The three hooks run again on every later
		// setContentView call.
		initView();
		initListener();
		initData();
	}

	protected abstract void clearMemory();

	protected abstract void initData();

	protected abstract void initListener();

	protected abstract void initView();
	
	@Override
	 protected void onResume() {
	     super.onResume();
	     // Must stay paired with MobclickAgent.onPause below so Umeng can measure each session.
	     MobclickAgent.onResume(this);
	   }
	 @Override
	 protected void onPause() {
	     super.onPause();
	     MobclickAgent.onPause(this);
	 }
	 @Override
		protected void onDestroy() {
		super.onDestroy();
		// Subclasses release their resources here, after the framework's own teardown.
		clearMemory();
	}
	
}
