/*
 * Turns the whole view into a colored light that can blink and that also sets the screen
 * brightness. The hosting Activity calls openScreenFlashLight to set the brightness, start either
 * alarm mode (fast blinking at full brightness) or normal mode (two vertical seek bars), and show
 * the view. It calls closeScreenFlashLight to hide the view, restore the brightness read at
 * construction and stop blinking. Outside alarm mode, closing also saves the color index and
 * brightness to shared preferences. Horizontal flings cycle the colors and move the selected dot
 * in bottom_flag, and blinking is a Runnable that reposts itself on mHandler every flashingValue
 * ms.
 */
package com.telnono.flashlight.ui.home;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.telnono.flashlight.R;
import com.telnono.flashlight.util.L;

public class ScreenBrightness extends LinearLayout {
    private ICallBackClose callBackClose;
    private static final String TAG = "ScreenFalshLightView";
    private static final Integer[] COLORS = new Integer[]{R.color.default_flashscreen, R.color.red, R.color.yellow, R.color.green, R.color.blue};
    private static final int COLOR_SIZE = COLORS.length;
    private static final int MAX_FLASHING = 500;
    private static final int DEFAULT_BRIGHTNESS = 255;
    private static final int MIN_FLASHING = 100;
    private static final String SP_CURRENT_COLOR = "currentColor";
    private static final String SP_SWITCH_BRIGHTNESS = "switchBrightness";
    private Activity activity;
    private LinearLayout left;
    private LinearLayout right;
    private ImageView btnClose;
    private LinearLayout bottom_flag;

    /**
     * Starts at 1000, a multiple of COLOR_SIZE (5), so after init adds the saved index,
     * currentColor % 5 equals that index. For example, a saved 2 gives 1002, index 2,
     * R.color.yellow, and each swipe then steps it by one.
     */
    private int currentColor = 1000;
    private int switchBrightness = DEFAULT_BRIGHTNESS;
    /**
     * System brightness read in init (255 if the setting is absent), written back by
     * closeScreenFlashLight.
     */
    private int normal = 0;
    /**
     * Blink half-period in ms, kept within 100..500; at 500 nothing is scheduled and the color
     * stays steady.
     */
    private int flashingValue = MAX_FLASHING;
    private Handler mHandler = new Handler();
    private SharedPreferences spScreenFlashlight;
    private boolean isAlarm = false;
    private float density = 0f;

    /**
     * The context must be an Activity: the cast fails otherwise, and the window and system
     * brightness are reached through it.
     */
    public ScreenBrightness(Context context) {
        super(context);
        this.activity = (Activity) context;
        init();
    }

    public ScreenBrightness(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.activity = (Activity) context;
        init();
    }

    public void setCallBack(ICallBackClose callBackClose) {
        this.callBackClose = callBackClose;
    }

    public interface ICallBackClose {
        void close();
    }

    private void init() {
        density = getResources().getDisplayMetrics().density;
        spScreenFlashlight = activity.getSharedPreferences("screenfalshlight", Context.MODE_PRIVATE);
        gestureDetector = new GestureDetector(new ScreenGestureDetector());
        normal = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, DEFAULT_BRIGHTNESS);
        // Reads 0 when nothing was saved; openScreenFlashLight turns 0 into 255.
        switchBrightness = spScreenFlashlight.getInt(SP_SWITCH_BRIGHTNESS, 0);
        currentColor += spScreenFlashlight.getInt(SP_CURRENT_COLOR, 0);
        L.e(TAG, "before save switchBrightness :" + switchBrightness);

        // Every touch goes to the gesture detector and is consumed, so only flings change
        // anything.
        setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The child views exist only once the layout has been inflated, after the constructor.
        bottom_flag = (LinearLayout) findViewById(R.id.bottom_flag);
        btnClose = (ImageView) findViewById(R.id.close);
        left = (LinearLayout) findViewById(R.id.left);
        right = (LinearLayout) findViewById(R.id.right);

        initBottomFlag();

        btnClose.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // setCallBack must have been called before the close button is tapped.
                callBackClose.close();
            }
        });
    }

    /**
     * Adds one dot per color and marks the first as selected until openScreenFlashLight or a fling
     * marks the real index.
     */
    private void initBottomFlag() {
        int size = COLORS.length;
        for (int i = 0; i < size; i++) {
            ImageView point = new ImageView(getContext());
            LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.setMargins(5, 5, 5, 5);
            point.setLayoutParams(params);
            bottom_flag.addView(point);
        }
        showSelectPointImg(0);
    }

    /**
     * Only the child at index gets the selected image; an index outside 0..childCount-1 leaves
     * every dot unselected.
     */
    private void showSelectPointImg(int index) {
        int size = bottom_flag.getChildCount();
        for (int i = 0; i < size; i++) {
            ImageView point = (ImageView) bottom_flag.getChildAt(i);
            if (i == index) {
                point.setBackgroundResource(R.drawable.ic_screen_selceted);
            } else {
                point.setBackgroundResource(R.drawable.ic_screen_unselcet);
            }
        }
    }

    private GestureDetector gestureDetector;

    public class ScreenGestureDetector extends GestureDetector.SimpleOnGestureListener {
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                               float velocityX, float velocityY) {
            //e1：第1个ACTION_DOWN MotionEvent
            //e2：最后一个ACTION_MOVE MotionEvent
            //velocityX：X轴上的移动速度，像素/秒
            //velocityY：Y轴上的移动速度，像素/秒
            if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 200) { //由右向左滑动
                // A fling counts only with more than 100 px of horizontal travel and more than 200
                // px/s; right-to-left steps forward through COLORS.
                setBackgroundColor(getResources().getColor(COLORS[getCalculateColor(true)]));
                showSelectPointImg(currentColor % COLOR_SIZE);
            } else if (e2.getX() - e1.getX() > 100 && Math.abs(velocityX) > 200) { //由左向右滑动
                setBackgroundColor(getResources().getColor(COLORS[getCalculateColor(false)]));
                showSelectPointImg(currentColor % COLOR_SIZE);
            }
            // Returning false is harmless here because the touch listener already consumes the
            // event.
            return false;
        }
    }

    /**
     * Steps currentColor by one, then maps it to 0..4 with abs and modulo. For example, 1004
     * stepped forward becomes 1005, which gives 0, wrapping back to the default color.
     */
    private int getCalculateColor(boolean isRight) {
        if (isRight) {
            ++currentColor;
        } else {
            --currentColor;
        }

        return Math.abs(currentColor) % COLOR_SIZE;
    }

    private void calculateFlashing(int currentValue) {
        // Seek bar progress 0..100 times 5 gives ms: 10 gives 50, clamped to 100; 60 gives 300;
        // 100 gives 500, which means steady light.
        flashingValue = currentValue * MAX_FLASHING / 100;
        if (flashingValue < MIN_FLASHING) {
            flashingValue = MIN_FLASHING;
        } else if (flashingValue > MAX_FLASHING) {
            flashingValue = MAX_FLASHING;
        }
    }

    private void swichScreenFlashLight(int currentValue) {
        calculateFlashing(currentValue);
        setBackgroundColor(getResources().getColor(COLORS[Math.abs(currentColor) % COLOR_SIZE]));
        // Dropping the pending run first keeps a single blink chain while the bar moves; at 500 no
        // run is posted, so the color set above stays.
        mHandler.removeCallbacks(flashingRunnable);
        if (flashingValue != MAX_FLASHING) {
            mHandler.postDelayed(flashingRunnable, flashingValue);
        }
    }

    private void switchScreenBrightness(int value) {
        // Writes the system-wide setting, reads it back and applies value/255 to this window, e.g.
        // 128 becomes about 0.502. A read of -1 or 0 falls outside (0, 1], so the window is left
        // unchanged.
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, value);
        int brightness = Settings.System.getInt(getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
        WindowManager.LayoutParams wl = activity.getWindow().getAttributes();
        float windowBrightness = brightness / 255.0f;
        if (windowBrightness > 0 && windowBrightness <= 1) {
            wl.screenBrightness = windowBrightness;
            activity.getWindow().setAttributes(wl);
        }
    }

    public void openScreenFlashLight(boolean isFlashlight) {
        // Re-read on every open so the value saved by the last normal-mode close is used.
        switchBrightness = spScreenFlashlight.getInt(SP_SWITCH_BRIGHTNESS, 0);
        Log.e("lishm", "get switchBrightness:" + switchBrightness);
        switchBrightness = switchBrightness > 0 ? switchBrightness : DEFAULT_BRIGHTNESS;
        switchScreenBrightness(switchBrightness);
        showSelectPointImg(currentColor % COLOR_SIZE);
        isAlarm = isFlashlight;
        // Alarm mode blinks every 100 ms at full brightness with no seek bars, so the saved
        // brightness applied just above is overridden.
        if (isAlarm) {
            flashingValue = MIN_FLASHING;
            switchScreenBrightness(DEFAULT_BRIGHTNESS);
            mHandler.postDelayed(flashingRunnable, flashingValue);
        } else {
            initSeekBarFlashlight();
            initSeekBarBrightness();
        }
        setBackgroundColor(getResources().getColor(COLORS[Math.abs(currentColor) % COLOR_SIZE]));
        setVisibility(VISIBLE);
    }

    private void initSeekBarFlashlight() {
        left.removeAllViews();
        final VerticalSeekBar seekBar = new VerticalSeekBar(activity);
        // The bar is 300 dp tall; density converts dp to pixels.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, (int) (300 * density));
        params.leftMargin = (int) (25 * density);
        seekBar.setProgressDrawable(getResources().getDrawable(R.drawable.ic_screen_progress));
        seekBar.setThumb(getResources().getDrawable(R.drawable.ic_screen_thmub));
        // Range 0..100 feeds calculateFlashing, and starting at 100 means steady light. This is
        // set before the listener is attached, so it schedules nothing.
        seekBar.setMax(100);
        seekBar.setProgress(100);
        seekBar.setLayoutParams(params);
        seekBar.setPadding((int) (25 * density), 0, (int) (25 * density), 0);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                swichScreenFlashLight(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        left.addView(seekBar);
    }

    private void initSeekBarBrightness() {
        right.removeAllViews();
        final VerticalSeekBar seekBar = new VerticalSeekBar(activity);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, (int) (300 * density));
        params.rightMargin = (int) (25 * density);
        seekBar.setProgressDrawable(getResources().getDrawable(R.drawable.ic_screen_progress));
        seekBar.setThumb(getResources().getDrawable(R.drawable.ic_screen_thmub));
        // Range 0..255 matches the system brightness scale; the thumb starts at the current
        // switchBrightness.
        seekBar.setMax(DEFAULT_BRIGHTNESS);
        seekBar.setProgress(switchBrightness);
        seekBar.setLayoutParams(params);
        seekBar.setPadding((int) (25 * density), 0, (int) (25 * density), 0);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                switchBrightness = progress;
                // Progress below 10 is stored as 10 but not applied, so the screen keeps the last
                // value of 10 or more.
                if (switchBrightness < 10) {
                    switchBrightness = 10;
                } else {
                    switchScreenBrightness(switchBrightness);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        right.addView(seekBar);
    }

    public void closeScreenFlashLight() {
        setVisibility(GONE);
        switchScreenBrightness(normal);
        mHandler.removeCallbacks(flashingRunnable);
        left.removeAllViews();
        right.removeAllViews();
        // Alarm sessions leave the saved values alone. The color is stored as an index 0..4, which
        // init adds back onto 1000.
        if (!isAlarm) {
            spScreenFlashlight.edit().putInt(SP_CURRENT_COLOR, currentColor % COLOR_SIZE).commit();
            spScreenFlashlight.edit().putInt(SP_SWITCH_BRIGHTNESS, switchBrightness).commit();
            Log.e("lishm", "save switchBrightness:" + switchBrightness);
        }
        isAlarm = false;
    }

    private Runnable flashingRunnable = new Runnable() {
        // Flipped on every run: true paints the current color, false paints black.
        private boolean isFalshlight1 = false;

        @Override
        public void run() {
            isFalshlight1 = !isFalshlight1;
            if (isFalshlight1) {
                setBackgroundColor(getResources().getColor(COLORS[Math.abs(currentColor) % COLOR_SIZE]));
            } else {
                setBackgroundColor(getResources().getColor(R.color.black));
            }
            // If the period reaches 500 while the chain is running, the chain ends on the color
            // and stops reposting.
            if (flashingValue == MAX_FLASHING) {
                setBackgroundColor(getResources().getColor(COLORS[Math.abs(currentColor) % COLOR_SIZE]));
                mHandler.removeCallbacks(this);
            } else {
                mHandler.postDelayed(flashingRunnable, flashingValue);
            }
        }
    };
}
