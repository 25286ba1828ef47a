/*
 * Full-screen coloured light with adjustable system brightness, strobe and SOS modes. After the
 * activity is created, init reads the saved colour index and brightness and wires up the colour
 * points and touch handling. openScreenFlashLight then applies the brightness and builds the two
 * vertical seek bars. The left bar chooses steady, strobe or SOS: strobe toggles the background
 * through mHandler, while SOS runs a timed loop on a ParallelTask worker that posts on and off
 * messages to sosHandler. Every touch or bar drag restarts a one-second counter that hides the
 * side panels and close button after five ticks, and tearing down the view saves colour and
 * brightness and stops every timer and task.
 */
package com.telnono.flashlight.ui.home;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telnono.common.util.ParallelTask;
import com.telnono.flashlight.R;
import com.telnono.flashlight.util.Utils;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public class ScreenBrightnessFragment extends BaseBrightnessFragment {

	protected static final int MSG_SOS_ON = 0;
	protected static final int MSG_SOS_OFF = 1;
	protected static final int MAX_FLASHING = 1001;
	protected static final int MIN_FLASHING = 100;
	protected static final int MIN_BRIGHTNESS = 100;

	protected static final String SP_NAME_BRIGHTNESS = "screenfalshlight";
	protected static final String SP_COLOR = "screencolor";
	protected static final String SP_CURRENT_COLOR = "currentColor";
	protected static final String SP_SWITCH_BRIGHTNESS = "switchBrightness";
	/**
	 * 颜色
	 */
	protected static final Integer[] COLORS = {
		R.color.default_flashscreen, R.color.red, R.color.yellow,
		R.color.blue, R.color.green, R.color.danhong,
		R.color.danhuang, R.color.danzhise, R.color.mengguihong, R.color.danlan
	};
	/**
	 * 颜色按钮图标
	 */
	protected static final Integer[] IC_COLORS_BOTTOM = {
		R.drawable.ic_screen_bai,
		R.drawable.ic_screen_red,
		R.drawable.ic_screen_huang,
		R.drawable.ic_screen_nan,
		R.drawable.ic_screen_lv,
		R.drawable.ic_danhong,
		R.drawable.ic_danhuang,
		R.drawable.ic_danzhise,
		R.drawable.ic_meiguihong,
		R.drawable.ic_danlan
	};
	protected static final int COLOR_SIZE = COLORS.length;

	private static final String TAG = "ScreenFalshLightView";

	protected LinearLayout bottom_flag;
	/**
	 * Index shared by COLORS and IC_COLORS_BOTTOM, so both arrays must keep the same length and
	 * order; it is saved under SP_COLOR and restored in init.
	 */
	protected int selectnum = 0;

	protected SharedPreferences spScreenFlashlight;
	protected GestureDetector gestureDetector;

	protected int currentColor = 1000;
	/**
	 * Level on the 0 to 255 scale of the right bar, saved under SP_SWITCH_BRIGHTNESS; a stored 0
	 * means nothing was saved and becomes 255 in openScreenFlashLight.
	 */
	protected int switchBrightness = 255;
	/**
	 * Delay in milliseconds between strobe toggles, set by calculateFlashing before a strobe
	 * starts.
	 */
	protected int flashingValue = MAX_FLASHING;

	protected Handler mHandler = new Handler();
	/**
	 * Handle of the running SOS task, or null when none runs.
	 */
	protected Future<?> future;

	/**
	 * Ticks of touchtime since the last touch or bar drag; the controls hide when it reaches 5.
	 */
	private int touchtimenum = 0;
	private boolean isontouch = false;

	protected float density = 0;
	protected LinearLayout left;
	protected LinearLayout right;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_screen_brightness, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		init();
		openScreenFlashLight();
	}

	private void init() {
		density = getResources().getDisplayMetrics().density;
		spScreenFlashlight = context.getSharedPreferences(SP_NAME_BRIGHTNESS, context.MODE_PRIVATE);
		gestureDetector = new GestureDetector(new ScreenGestureDetector());
		switchBrightness = spScreenFlashlight.getInt(SP_SWITCH_BRIGHTNESS, 0);
		selectnum = spScreenFlashlight.getInt(SP_COLOR, 0);
		bottom_flag = (LinearLayout) getActivity().findViewById(R.id.bottom_flag);
		left = (LinearLayout) getActivity().findViewById(R.id.left);
		right = (LinearLayout) getActivity().findViewById(R.id.right);
		initBottomFlag();
		// Returning true keeps this view receiving the rest of each gesture, which both fling
		// detection and the ACTION_UP branch need.
		brightnessBg.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Every event goes to the detector first so that a horizontal fling can change the
				// colour.
				gestureDetector.onTouchEvent(event);
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// A press shows the controls and stops the countdown for as long as the
						// finger stays down.
						mHandler.removeCallbacks(touchtime);
						touchtimenum = 0;
						IsVISIBLE();
						break;
					case MotionEvent.ACTION_UP:
						mHandler.removeCallbacks(touchtime);
						touchtimenum = 0;
						// Releasing restarts the countdown from zero; the first tick comes after 1
						// s, so the controls hide about 5 s after the finger lifts.
						mHandler.postDelayed(touchtime, 1000);
					default:
						break;

				}
				return true;
			}

		});
	}

	/**
	 * Called by touchtime on its fifth tick; any touch or drag undoes it through IsVISIBLE.
	 */
	public void IsINVISIBLE() {
		isontouch = true;
		left.setVisibility(View.INVISIBLE);
		right.setVisibility(View.INVISIBLE);
		ivClose.setVisibility(View.INVISIBLE);
	}

	public void IsVISIBLE() {
		isontouch = false;
		left.setVisibility(View.VISIBLE);
		right.setVisibility(View.VISIBLE);
		ivClose.setVisibility(View.VISIBLE);
	}

	/**
	 * 初始化颜色指示器
	 */
	private void initBottomFlag() {
		// Adds one clickable point per colour; each point's tag holds its index, which a click
		// stores in selectnum before repainting the background.
		int size = COLORS.length;
		for (int i = 0; i < size; i++) {
			ImageView point = new ImageView(getActivity());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.setMargins(5, 5, 5, 5);
			point.setLayoutParams(params);
			point.setTag(i);
			bottom_flag.addView(point);
			point.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectnum = (Integer) v.getTag();
					brightnessBg.setBackgroundColor(getResources().getColor(COLORS[selectnum]));
					showSelectPointImg(selectnum);
				}
			});
		}
	}

	/**
	 * 显示颜色指示器图标
	 */
	private void showSelectPointImg(int index) {
		// Gives each point the icon at its own position in IC_COLORS_BOTTOM, so the point list
		// must not be longer than that array.
		int size = bottom_flag.getChildCount();
		for (int i = 0; i < size; i++) {
			System.out.println(">>>" + i);
			ImageView point = (ImageView) bottom_flag.getChildAt(i);
			point.setImageResource(IC_COLORS_BOTTOM[i]);
		}
	}

	private void calculateFlashing(int value) {
		// The caller passes only 1 to 9, because 0 and 10 take other branches, so there is no
		// division by zero. For example, 4 gives 1000 / 4 = 250 ms per toggle, a 500 ms
		// black-and-colour cycle, and 3 truncates to 333.
		flashingValue = 1000 / (value);
	}

	private void swichScreenFlashLight(int value) {
		// Each branch calls removeMessage first so strobe and SOS never run together; 10 is the
		// top of the left bar and starts SOS, whose first message paints the colour.
		if (value == 10) {
			removeMessage();
			timeSOSTask();
		} else {
			// 0 stops any effect and leaves a steady colour.
			if (value == 0) {
				brightnessBg.setBackgroundColor(getResources().getColor(COLORS[selectnum]));
				removeMessage();
			} else {
				calculateFlashing(value);
				brightnessBg.setBackgroundColor(getResources().getColor(COLORS[selectnum]));
				removeMessage();
				handlerMessage();
			}
		}

	}


	/**
	 * 打开屏幕闪光灯
	 */
	protected void openScreenFlashLight() {
		// A missing saved level, stored as 0, becomes full brightness.
		switchBrightness = switchBrightness > 0 ? switchBrightness : 255;
		Utils.switchScreenBrightness(context, switchBrightness, false);
		showSelectPointImg(selectnum);
		initSeekBarFlashlight();
		initSeekBarBrightness();
		brightnessBg.setBackgroundColor(getResources().getColor(COLORS[selectnum]));
		// Starts the auto-hide countdown so the controls disappear about 5 s after opening if
		// untouched.
		mHandler.postDelayed(touchtime, 1000);
	}

	/**
	 * 初始化闪烁频率滑动条
	 */
	private void initSeekBarFlashlight() {
		VerticalSeekBar seekBar = new VerticalSeekBar(getActivity());
		// Bar height is 300 dp converted to pixels, for example 600 px at density 2.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) (300 * density));
		params.leftMargin = (int) (25 * density);
		TextView textsos = new TextView(getActivity());
		textsos.setText(R.string.sos);
		textsos.setPadding((int) (30 * density), 0, (int) (25 * density), 0);
		left.addView(textsos);
		seekBar.setProgressDrawable(getResources().getDrawable(R.drawable.ic_screen_progress));
		seekBar.setThumb(getResources().getDrawable(R.drawable.ic_screen_thmub));
		// Range 0 to 10 maps onto swichScreenFlashLight: 0 steady, 1 to 9 strobe, 10 SOS. The bar
		// always starts at 0, so a strobe or SOS mode is not restored.
		seekBar.setMax(10);
		seekBar.setProgress(0);
		seekBar.setLayoutParams(params);
		seekBar.setPadding((int) (25 * density), 0, (int) (25 * density), 0);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Starting a drag shows the controls and pauses the countdown; each progress step
				// then restarts it.
				mHandler.removeCallbacks(touchtime);
				touchtimenum = 0;
				IsVISIBLE();
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				mHandler.removeCallbacks(touchtime);
				touchtimenum = 0;
				mHandler.postDelayed(touchtime, 1000);
				swichScreenFlashLight(progress);
			}
		});
		left.addView(seekBar);
		TextView textss = new TextView(getActivity());
		textss.setText(R.string.shansuo);
		textss.setPadding((int) (30 * density), 0, (int) (25 * density), 0);
		left.addView(textss);
	}

	/**
	 * 初始化亮度滑动条
	 */
	private void initSeekBarBrightness() {
		VerticalSeekBar seekBar = new VerticalSeekBar(getActivity());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) (300 * density));
		params.rightMargin = (int) (25 * density);
		TextView textb = new TextView(getActivity());
		textb.setText(R.string.bfzb);
		textb.setGravity(Gravity.RIGHT);
		textb.setPadding((int) (25 * density), 0, (int) (25 * density), 0);
		right.addView(textb);
		seekBar.setProgressDrawable(getResources().getDrawable(R.drawable.ic_screen_progress));
		seekBar.setThumb(getResources().getDrawable(R.drawable.ic_screen_thmub));
		seekBar.setMax(255);
		// A saved level at or below 100 puts the thumb at 0; for example, a stored 100 shows 0
		// even though 100 is applied.
		if (switchBrightness <= MIN_BRIGHTNESS) {
			seekBar.setProgress(0);
		} else {
			seekBar.setProgress(switchBrightness);
		}
		seekBar.setLayoutParams(params);
		seekBar.setPadding((int) (25 * density), 0, (int) (25 * density), 0);

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				mHandler.removeCallbacks(touchtime);
				touchtimenum = 0;
				IsVISIBLE();
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				switchBrightness = progress;
				// Below the floor only the field is raised to 100 and the screen keeps its last
				// applied level. Dragging to 40 leaves the previous brightness on screen but saves
				// 100 on close.
				if (switchBrightness < MIN_BRIGHTNESS) {
					switchBrightness = MIN_BRIGHTNESS;
				} else {
					mHandler.removeCallbacks(touchtime);
					touchtimenum = 0;
					mHandler.postDelayed(touchtime, 1000);
					Utils.switchScreenBrightness(context, switchBrightness, false);
				}
			}
		});
		right.addView(seekBar);
		TextView textld = new TextView(getActivity());
		textld.setText(R.string.liangdu);
		textld.setGravity(Gravity.RIGHT);
		textld.setPadding((int) (25 * density), 0, (int) (30 * density), 0);
		right.addView(textld);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		closeScreenFlashLight();
	}

	public void closeScreenFlashLight() {
		// Two separate synchronous commits; init reads these keys on the next start.
		spScreenFlashlight.edit().putInt(SP_SWITCH_BRIGHTNESS, switchBrightness).commit();
		spScreenFlashlight.edit().putInt(SP_COLOR, selectnum).commit();
		// Removes the pending auto-hide tick so it cannot touch the panels after the view is torn
		// down.
		mHandler.removeCallbacks(touchtime);
		removeMessage();
	}

	private Runnable flashingRunnable = new Runnable() {
		private boolean isFalshlight;

		@Override
		public void run() {
			// Starts false, so the first tick after a strobe begins turns the screen black, and
			// the next restores the selected colour.
			isFalshlight = !isFalshlight;
			if (isFalshlight) {
				brightnessBg.setBackgroundColor(getResources().getColor(R.color.black));
			} else {
				brightnessBg.setBackgroundColor(getResources().getColor(COLORS[selectnum]));
			}
			// Reads flashingValue on each repost and keeps repeating until removeMessage removes
			// it from mHandler.
			mHandler.postDelayed(flashingRunnable, flashingValue);
		}
	};

	/**
	 * Created during field initialisation, so it runs on the thread that builds the fragment. That
	 * lets the SOS worker thread change the background only through messages. MSG_SOS_ON shows
	 * the selected colour and MSG_SOS_OFF shows black.
	 */
	private Handler sosHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_SOS_ON:
					// getResources on a fragment that is no longer attached throws, so a colour
					// message arriving after detach is dropped; the black case catches the
					// exception instead.
					if (isAdded()) {
						brightnessBg.setBackgroundColor(getResources().getColor(COLORS[selectnum]));
					}
					break;
				case MSG_SOS_OFF:
					try {
						brightnessBg.setBackgroundColor(getResources().getColor(R.color.black));
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
			}
		}
	};

	/**
	 * 手势监听
	 */
	public class ScreenGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// A leftward fling of over 100 px at more than 200 px/s moves to the next colour,
			// wrapping from the last to 0; a rightward one moves back, wrapping from 0 to the
			// last.
			if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 200) {//向左滑动
				selectnum++;
				if (selectnum > IC_COLORS_BOTTOM.length - 1) {
					selectnum = 0;
				}
				brightnessBg.setBackgroundColor(getResources().getColor(COLORS[selectnum]));
				showSelectPointImg(selectnum);
			} else if (e2.getX() - e1.getX() > 100 &&  Math.abs(velocityX) > 200) {//向右滑动
				selectnum--;
				if (selectnum < 0) {
					selectnum = IC_COLORS_BOTTOM.length - 1;
				}
				brightnessBg.setBackgroundColor(getResources().getColor(COLORS[selectnum]));
				showSelectPointImg(selectnum);
			}

			// The touch listener ignores this result.
			return false;
		}

	}

	public Future<?> timeSOSTask(){
		// Loops the Morse SOS pattern: three 300 ms flashes, three 800 ms flashes and three 300 ms
		// flashes, with 500 ms between groups and 1500 ms before repeating, 9.5 s per cycle.
		future = ParallelTask.getInstance().commitTaskForResponse(new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				while (true) {
					try {
						handleropenSosMessage();
						Thread.sleep(300);
						handlercolseSosMessage();
						Thread.sleep(300);
						handleropenSosMessage();
						Thread.sleep(300);
						handlercolseSosMessage();
						Thread.sleep(300);
						handleropenSosMessage();
						Thread.sleep(300);
						handlercolseSosMessage();
						Thread.sleep(500);
						handleropenSosMessage();
						Thread.sleep(800);
						handlercolseSosMessage();
						Thread.sleep(800);
						handleropenSosMessage();
						Thread.sleep(800);
						handlercolseSosMessage();
						Thread.sleep(800);
						handleropenSosMessage();
						Thread.sleep(800);
						handlercolseSosMessage();
						Thread.sleep(500);
						handleropenSosMessage();
						Thread.sleep(300);
						handlercolseSosMessage();
						Thread.sleep(300);
						handleropenSosMessage();
						Thread.sleep(300);
						handlercolseSosMessage();
						Thread.sleep(300);
						handleropenSosMessage();
						Thread.sleep(300);
						handlercolseSosMessage();
						Thread.sleep(1500);

					} catch (InterruptedException e) {
						// The loop ends only when a sleep is interrupted, which
						// future.cancel(true) in removeMessage requests; if the interrupt lands
						// between sleeps, the next sleep throws at once.
						break;
					}
				}
				return null;
			}
		});
		return future;

	}

	protected void handlerMessage() {
		mHandler.postDelayed(flashingRunnable, flashingValue);
	}

	protected void handleropenSosMessage() {
		// The message is queued to sosHandler's thread, so the worker never touches views
		// directly.
		sosHandler.obtainMessage(MSG_SOS_ON).sendToTarget();
	}

	protected void handlercolseSosMessage() {
		sosHandler.obtainMessage(MSG_SOS_OFF).sendToTarget();
	}

	/**
	 * Stops both the flashing runnable and the SOS task, with the SOS colours it has queued. It can
	 * be called when neither is running.
	 */
	protected void removeMessage() {
		mHandler.removeCallbacks(flashingRunnable);
		sosHandler.removeCallbacksAndMessages(null);
		if (future != null) {
			future.cancel(true);
			// Clearing the field lets later calls skip the cancel and lets the next SOS start
			// store a fresh handle.
			future = null;
		}
	}

	private Runnable touchtime = new Runnable() {
		@Override
		public void run() {
			touchtimenum++;
			// Five ticks one second apart; after hiding, it stops reposting until a touch or drag
			// restarts it.
			if (touchtimenum ==5) {
				IsINVISIBLE();
				mHandler.removeCallbacks(touchtime);
			} else {
				mHandler.postDelayed(this, 1000);
			}
		}
	};

}
