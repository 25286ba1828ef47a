/*
 * Opening screen that may light the torch at launch, then shows a promotional flash screen or
 * moves on to the guide or the main screen. initData reads saved settings: without the
 * has_show_guide flag the guide opens; otherwise initSzqdData shows a stored flash screen or goes
 * straight to MainActivity. From the flash screen, the install button starts a download service
 * and a sideways fling skips ahead, and both end in MainActivity. In the market branch a fixed
 * image is shown and the handler opens MainActivity after 1.5 seconds.
 */
package com.telnono.flashlight.ui.welcome;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.telnono.flashlight.R;
import com.telnono.flashlight.model.FlashScreenModel;
import com.telnono.flashlight.service.FlashScreenDownloadService;
import com.telnono.flashlight.ui.ShareTitleActivity;
import com.telnono.flashlight.ui.home.MainActivity;
import com.telnono.flashlight.ui.home.SoundControl;
import com.telnono.flashlight.util.ObjectFactory;
import com.telnono.flashlight.util.SoundEffect;
import com.telnono.flashlight.util.TorchConstant;
import com.telnono.flashlight.util.TorchDAO;
import com.telnono.flashlight.util.Utils;
import com.telnono.light.Light;
import com.umeng.analytics.MobclickAgent;

public class WelcomeActivity extends ShareTitleActivity implements
		View.OnClickListener, GestureDetector.OnGestureListener {

	/**
	 * isMarket copies this value; when true, initData takes the market branch instead of checking
	 * the guide flag.
	 */
	public static final boolean is360Market = false;
	private TorchConstant torchConstant;
	private ObjectFactory objectFactory;
	private SharedPreferences mSharedPreferences;
	private boolean isShowGuide;
	private LinearLayout layout_szqd;
	private Button btn_install;
	private ImageView imgView_app_pic;
	private static final boolean isMarket = is360Market;
	private FlashScreenModel flashScreen;
	private TorchDAO torchDAO;
	private GestureDetector detector;

	/**
	 * Only message 1, sent by initMarket, is acted on: it opens MainActivity and closes this
	 * screen.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				startActivity(new Intent(WelcomeActivity.this,
						MainActivity.class));
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SoundControl.initInstance(getApplicationContext());
		setContentView(R.layout.activity_welcome);
	}

	@Override
	protected void initView() {
		imgView_app_pic = (ImageView) findViewById(R.id.image_app_pic);
		layout_szqd = (LinearLayout) findViewById(R.id.layout_szqd);
		btn_install = (Button) findViewById(R.id.btn_install);
	}

	@Override
	protected void initListener() {
		btn_install.setOnClickListener(this);
	}

	@Override
	protected void initData() {
		objectFactory = ObjectFactory.getInstance();
		torchConstant = objectFactory.getConstantUtil();
		mSharedPreferences = getSharedPreferences("kuaijie", MODE_PRIVATE);
		isShowGuide = mSharedPreferences.getBoolean("has_show_guide", false);
		// The torch lights at once when autoopen is on and flashlightType is 1 or 2. The click
		// sound plays only if systemvoice is on, while isSPPlayedSound is set in both cases.
		if (torchConstant.autoopen
				&& (torchConstant.flashlightType == 1 || torchConstant.flashlightType == 2)) {
			if (torchConstant.systemvoice) {
				SoundControl.playOnce(SoundEffect.SOUND_CLICK_ON_OPEN);
			}
			ObjectFactory.getInstance().getConstantUtil().isSPPlayedSound = true;
			Light.turnOnForServiceLight(getApplicationContext());
		}
		if (isMarket) {
			initMarket();
		} else {
			// On first run the guide flag is false, so GuideActivity opens and this screen closes.
			if (isShowGuide) {
				initSzqdData();
			} else {
				startActivity(new Intent(this, GuideActivity.class));
				finish();
			}
		}
	}

	private void initMarket() {
		layout_szqd.setVisibility(View.GONE);
		imgView_app_pic.setImageResource(R.drawable.welcome_360);
		// Message 1 arrives after 1500 ms and opens MainActivity.
		handler.sendEmptyMessageDelayed(1, 1500);
	}

	private void initSzqdData() {
		// This is the one place the detector is created; onTouchEvent uses it whenever isShowGuide
		// is true.
		detector = new GestureDetector(this);
		torchDAO = new TorchDAO(getApplicationContext());
		flashScreen = torchDAO.queryShowFlashScreen();
		// A flash screen is shown only while its showCount is above 0, and updateFlashScreen is
		// called each time one is shown. With none, the main screen opens at once.
		if (flashScreen != null && flashScreen.showCount > 0) {
			MobclickAgent.onEvent(this, "SP-Show", flashScreen.appName);
			torchDAO.updateFlashScreen(flashScreen);
			btn_install.setText(flashScreen.name);

			// The image is cached in memory and on disk, decoded as RGB_565 and faded in over 1000
			// ms.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.cacheInMemory(true).cacheOnDisc(true)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.displayer(new FadeInBitmapDisplayer(1000)).build();
			ImageLoader.getInstance().displayImage(flashScreen.pic,
					imgView_app_pic, options);
		} else {
			startActivity(new Intent(this, MainActivity.class));
			finish();
		}
	}

	@Override
	protected void clearMemory() {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_install:
			// A result of -1 from getAPNType gets the no-network toast instead of a download;
			// MainActivity opens either way.
			if (Utils.getAPNType(this) == -1) {
				Toast.makeText(this, "网络未连接", Toast.LENGTH_SHORT).show();
			} else {
				downloadApp();
			}
			startActivity(new Intent(this, MainActivity.class));
			finish();
			break;
		}
	}

	protected void downloadApp() {
		// 只有SD卡已挂载时才下载
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// The whole flashScreen record goes to the service as the flashScreen extra.
			MobclickAgent.onEvent(this, "SP-Download", flashScreen.appName);
			Intent downloadIntent = new Intent(this,
					FlashScreenDownloadService.class);
			downloadIntent.putExtra("flashScreen", flashScreen);
			startService(downloadIntent);
		} else {
			Toast.makeText(this, "SD卡未挂载或空间不足，不能下载",
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// A torch lit at launch is turned off when the user backs out from here.
		if (Light.isOpenFlashlight) {
			Light.stopForServiceLight(getApplicationContext());
		}
		finish();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Gestures are read only when the guide has already been shown.
		if (isShowGuide) {
			return detector.onTouchEvent(event);
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// A fling counts when the finger moves more than 100 px sideways at more than 200 px/s.
		// For example, moving from x 400 to 250 at -500 px/s is a left fling. Either direction
		// opens MainActivity; anything shorter or slower is ignored.
		if ((e1.getX() - e2.getX() > 100) && Math.abs(velocityX) > 200) {
			Log.i("MyGesture", "Fling left");
			startActivity(new Intent(this, MainActivity.class));
			finish();
			return true;
		} else if (e2.getX() - e1.getX() > 100 && Math.abs(velocityX) > 200) {
			Log.i("MyGesture", "Fling right");
			startActivity(new Intent(this, MainActivity.class));
			finish();
			return true;
		}
		return false;
	}
}
