package com.telnono.flashlight.ui.home;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telnono.flashlight.R;
import com.telnono.flashlight.util.ObjectFactory;
import com.telnono.flashlight.util.SoundEffect;
import com.telnono.flashlight.util.Utils;
import com.telnono.light.Light;

/**
 * The alarm: the screen flashes red and blue at full brightness, the LED blinks with it and the
 * alarm sound (or the dog, per TorchConstant.alarmdog) loops until the fragment's view goes.
 */
public class ScreenAlarmBrightnessFragment extends BaseBrightnessFragment {

	/** Half-period of the flashing in ms */
	protected static final int ALARM_FLASHING = 100;

	private Handler mHandler = new Handler();
	private int streamID;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_screen_alarm, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Utils.switchScreenBrightness(context, 255, false);
		if (ObjectFactory.getInstance().getConstantUtil().alarmdog) {
			streamID = SoundControl.playRepeat(SoundEffect.SOUND_DOG);
		} else {
			streamID = SoundControl.playRepeat(SoundEffect.SOUND_ALARM);
		}
		mHandler.post(flashingRunnable);
	}

	/**
	 * Alternates red and blue and the LED every ALARM_FLASHING ms until removed. The LED is left
	 * alone on GT-S5830, which cannot blink it.
	 */
	private Runnable flashingRunnable = new Runnable() {
		private boolean isRed = false;

		@Override
		public void run() {
			isRed = !isRed;
			brightnessBg.setBackgroundColor(getResources().getColor(isRed ? R.color.red : R.color.blue));
			if (!"GT-S5830".equalsIgnoreCase(Build.MODEL)) {
				Light.switchForServiceLight(context.getApplicationContext(), isRed);
			}
			mHandler.postDelayed(this, ALARM_FLASHING);
		}
	};

	@Override
	public void onDestroyView() {
		mHandler.removeCallbacks(flashingRunnable);
		SoundControl.stop(streamID);
		Light.stopForServiceLight(context.getApplicationContext());
		MainActivity.isAlarm = false;
		super.onDestroyView();
	}
}
