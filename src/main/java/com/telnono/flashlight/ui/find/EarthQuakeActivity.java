/*
 * Turns the device into a shake alarm: while this screen is open it keeps the display on, dims it
 * after a delay, and listens to the shared ShakeDetector for an earthquake callback. initData sets
 * the shared earthquake flag, registers this activity as listener and starts the detector.
 * onearthquake then swaps in the alarm brightness fragment once, and fragmentDestoryView re-arms
 * the detector when that fragment goes away. clearMemory reverses each of these setup steps.
 */
package com.telnono.flashlight.ui.find;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.ImageView;

import com.telnono.flashlight.R;
import com.telnono.flashlight.hardware.ShakeDetector;
import com.telnono.flashlight.ui.ShareTitleActivity;
import com.telnono.flashlight.ui.home.BaseBrightnessFragment;
import com.telnono.flashlight.ui.home.ScreenAlarmBrightnessFragment;
import com.telnono.flashlight.util.ObjectFactory;
import com.telnono.flashlight.util.Utils;
import com.telnono.light.Light;

public class EarthQuakeActivity extends ShareTitleActivity implements
		ShakeDetector.OnearthquakeLister, BaseBrightnessFragment.OnFragmentDestoryView {
	private ImageView earthsignal;
	private PowerManager.WakeLock wakeLock;
	private boolean isfragment = false;
	Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_earthquake);
	}

	@Override
	protected void initView() {
		earthsignal = (ImageView) findViewById(R.id.earthsignal);
	}

	@Override
	protected void initListener() {

	}

	@Override
	protected void initData() {
		setTitleBackground(R.color.setbg);
		setTitleBackground(R.drawable.ic_find_title_bg);
		setTitleBackBtn(R.drawable.button_back_bg);
		setTitleName(R.string.earth);

		// Flags in the shared constant holder put the detector in earthquake mode rather than
		// shake mode; clearMemory clears the earthquake flag again.
		ObjectFactory.getInstance().getConstantUtil().earthquake = true;
		ObjectFactory.getInstance().getConstantUtil().shake = false;
		ObjectFactory.getInstance()
				.getShakeDetector(getApplicationContext())
				.setEarthquakeLister(EarthQuakeActivity.this);
		ObjectFactory.getInstance().getShakeDetector(getApplicationContext())
				.start();
		acquireWakeLock();
		earthsignal.setImageResource(R.drawable.earthsignal);
	}

	@Override
	protected void clearMemory() {
		Utils.switchScreenBrightness(this, 0, true);
		ObjectFactory.getInstance()
				.getShakeDetector(getApplicationContext())
				.setEarthquakeLister(null);
		ObjectFactory.getInstance().getConstantUtil().earthquake = false;
		ObjectFactory.getInstance().getShakeDetector(getApplicationContext())
				.stop();
		releaseWakeLock();
		Light.stopForServiceLight(getApplicationContext());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// After 3000 ms on screen the brightness drops to level 20. onPause cancels a pending drop
		// and restores the brightness, so the delay restarts on each resume.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				Utils.switchScreenBrightness(EarthQuakeActivity.this, 20, false);
			}
		}, 3000);
	}

	@Override
	protected void onPause() {
		super.onPause();
		handler.removeCallbacksAndMessages(null);
		Utils.switchScreenBrightness(this, 0, true);
	}

	public void onearthquake() {
		// isfragment keeps repeated shake callbacks from stacking alarm fragments until
		// fragmentDestoryView clears it.
		if (!isfragment) {
			BaseBrightnessFragment fragmentE = new ScreenAlarmBrightnessFragment();
			FragmentTransaction fragmentTransaction = getSupportFragmentManager()
					.beginTransaction();
			fragmentTransaction.replace(R.id.brightness, fragmentE);
			fragmentTransaction.addToBackStack(null);
			// Allows the commit after the activity state is saved, where commit() would throw,
			// because the shake callback can arrive at any time.
			fragmentTransaction.commitAllowingStateLoss();
			isfragment = true;
		}
	}

	private void acquireWakeLock() {
		if (null == wakeLock) {
			PowerManager pm = (PowerManager) this
					.getSystemService(Context.POWER_SERVICE);
			// A screen-bright wake lock keeps the display on while the detector runs; the null
			// check means repeated calls hold only one lock.
			wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
					this.getClass().getCanonicalName());
			wakeLock.acquire();
		}
	}

	private void releaseWakeLock() {
		// Releases only a lock that is still held, then drops the reference so acquireWakeLock can
		// create a new one.
		if (null != wakeLock && wakeLock.isHeld()) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	@Override
	public void fragmentDestoryView() {
		// Re-arms the detector for the next quake before another alarm fragment is allowed.
		ObjectFactory.getInstance().getShakeDetector(getApplicationContext())
				.setStartEarthquake();
		isfragment = false;
	}
}
