/*
 * Fragment on the screen-brightness layout that keeps the camera torch, through Light, in step
 * with the screen's blinking and SOS pulses. Blinking runs on the inherited mHandler via
 * flashingRunnable, and SOS on/off runs as messages to sosHandler. On the GT-S5830 model every
 * torch call is skipped and a toast says torch flashing isn't supported, while the screen still
 * changes color. removeMessage and onDestroyView both turn the torch off.
 */
package com.telnono.flashlight.ui.home;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.telnono.flashlight.R;
import com.telnono.light.Light;

import java.util.concurrent.Future;

public class ScreenBrightnessFlashlightFragment extends ScreenBrightnessFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_screen_brightness, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if("GT-S5830".equalsIgnoreCase(Build.MODEL)){
			Toast.makeText(context,"暂不支持此手机闪光灯闪烁", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void handlerMessage() {
		// Starts a blink chain after flashingValue ms; the runnable keeps reposting itself until
		// the value reaches MAX_FLASHING.
		mHandler.postDelayed(flashingRunnable,flashingValue);
	}

	@Override
	protected void handleropenSosMessage() {
		// MSG_SOS_ON turns the torch and screen on, and MSG_SOS_OFF turns them off. Both run
		// through sosHandler on its looper's thread.
		sosHandler.obtainMessage(MSG_SOS_ON).sendToTarget();
	}

	@Override
	protected void handlercolseSosMessage() {
		sosHandler.obtainMessage(MSG_SOS_OFF).sendToTarget();
	}

	@Override
	public Future<?> timeSOSTask() {
		return super.timeSOSTask();
	}

	@Override
	public void  onDestroyView(){
		super.onDestroyView();
		// Turns the torch off when the view is destroyed, in case a blink or SOS step left it on.
		Light.turnOffForServiceLight(getActivity().getApplicationContext());
	}

	@Override
	protected void removeMessage() {
		super.removeMessage();
		Light.turnOffForServiceLight(getActivity().getApplicationContext());
		// Stops the blink chain after the torch is off, so no pending run can turn it back on.
		mHandler.removeCallbacks(flashingRunnable);
	}
  /**
   * Keeps the torch in step with the screen color. Every step checks isAdded because a run can
   * fire after the fragment is detached. A value of MAX_FLASHING or more ends the chain with the
   * color steady.
   */
  Runnable flashingRunnable = new Runnable() {
		private boolean isFalshlight1 = false;

		@Override
		public void run() {
			// The torch follows this flag, so torch and screen turn on and off together on each
			// run.
			isFalshlight1 = !isFalshlight1;
				if(!"GT-S5830".equalsIgnoreCase(Build.MODEL)&&isAdded()){
					Light.switchForServiceLight(getActivity().getApplicationContext(), isFalshlight1);
				}
			if (isFalshlight1) {
				if(isAdded()){
					brightnessBg.setBackgroundColor(getResources().getColor(COLORS[selectnum]));
				}
			} else {
				if(isAdded()){
					brightnessBg.setBackgroundColor(getResources().getColor(R.color.black));
				}
			}
			if (flashingValue>=MAX_FLASHING) {
				if(isAdded()){
					brightnessBg.setBackgroundColor(getResources().getColor(COLORS[selectnum]));
				}
				mHandler.removeCallbacks(this);
			} else {
				mHandler.postDelayed(flashingRunnable, flashingValue);
			}
		}
	};
	/**
	 * A Handler created without a looper binds to the creating thread's looper, so handleMessage
	 * runs there.
	 */
	Handler sosHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_SOS_ON:
					if(!"GT-S5830".equalsIgnoreCase(Build.MODEL)&&isAdded()){
						Light.turnOnForServiceLight(getActivity().getApplicationContext());
					}
					if(isAdded()){
						brightnessBg.setBackgroundColor(getResources().getColor(COLORS[selectnum]));
					}
					break;
				case MSG_SOS_OFF:
					if(!"GT-S5830".equalsIgnoreCase(Build.MODEL)&&isAdded()){
						Light.turnOffForServiceLight(getActivity().getApplicationContext());
					}
					if(isAdded()){
						brightnessBg.setBackgroundColor(getResources().getColor(R.color.black));
					}
					break;
			}
		}
	};
}
