/*
 * Uses a seek bar as a three-position switch between screen light, flashlight and both, kept in
 * step with a radio group. setParam restores the saved type from preferences into the bar and the
 * group, so it must run after onFinishInflate has opened those preferences. On release the thumb
 * snaps to 0, 50 or 100, and the chosen type goes to the static LIGHT_TYPE, to preferences, to the
 * shared TorchConstant and to the registered listener.
 */
package com.telnono.flashlight.ui.home;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.telnono.flashlight.R;
import com.telnono.flashlight.util.BitmapUtil;
import com.telnono.flashlight.util.ObjectFactory;
import com.telnono.flashlight.util.SoundEffect;
import com.telnono.flashlight.util.TorchConstant;
import com.umeng.analytics.MobclickAgent;

public class ChangeFlashTypeSeekBar extends SeekBar implements SeekBar.OnSeekBarChangeListener {

    /**
     * Static, so shared by every instance; within this class only onStopTrackingTouch assigns it,
     * so after setParam it keeps its prior value until the user releases the bar.
     */
    public static int LIGHT_TYPE = 0;
    /**
     * These values double as RadioGroup child indices for checkColor and as TYPE_DATA indices.
     */
    public static final int SCREEN = 0;
    public static final int FLASHLIGHT = 1;
    public static final int SCREEN_FLASHLIGHT = 2;

    private IChangeLightType changeLightType;
    private SharedPreferences sharedPreferences;
    private RadioGroup rgLigthType;

    private TorchConstant torchConstant;

    public ChangeFlashTypeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        torchConstant = ObjectFactory.getInstance().getConstantUtil();

    }

    public void setParam(IChangeLightType type, RadioGroup radioGroup) {
        this.changeLightType = type;
        this.rgLigthType = radioGroup;
        setOnSeekBarChangeListener(this);
        //默认闪光
        int lightType = sharedPreferences.getInt("lightType", FLASHLIGHT);
        if (lightType == SCREEN) {
            radioGroup.check(R.id.rb_screen);
            setProgress(0);
            checkColor(rgLigthType, SCREEN);

        } else if (lightType == FLASHLIGHT) {
            radioGroup.check(R.id.rb_flashlight);
            setProgress(50);
            checkColor(rgLigthType, FLASHLIGHT);
        } else {
            radioGroup.check(R.id.rb_screen_flashlight);
            setProgress(100);
            checkColor(rgLigthType, SCREEN_FLASHLIGHT);
        }

    }

    /**
     * checkedIndex is compared with the child index. The group's children must all be
     * RadioButtons, ordered screen, flashlight, screen-flashlight.
     */
    public void checkColor(RadioGroup group, int checkedIndex) {

        // Colours come from the TorchConstant fetched in the constructor.
        int count = group.getChildCount();
        for (int i = 0; i < count; i++) {
            RadioButton rb = (RadioButton) group.getChildAt(i);
            if (checkedIndex == i) {
                rb.setTextColor(torchConstant.textLight);
            } else {
                rb.setTextColor(torchConstant.textNormal);
            }
        }
    }

    /**
     * Analytics labels, indexed by LIGHT_TYPE.
     */
    private static final String[] TYPE_DATA = {"屏幕灯", "闪光灯", "屏幕闪光灯"};

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void showImage() {
        BitmapDrawable thumbDrawable = BitmapUtil.parsingThemeBitmapDrawable(getContext(), R.drawable.seekbar_thumb);
        BitmapDrawable progressDrawable = BitmapUtil.parsingThemeBitmapDrawable(getContext(), R.drawable.seekbar_progress);

        Rect rect;
        int currentProgress = getProgress();
        // Below KITKAT_WATCH, progress drops to 0 and the new drawables get the old progress
        // bounds and the thumb's intrinsic size before the swap; the saved progress is restored
        // afterwards.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            setProgress(0);
            rect = getProgressDrawable().getBounds();

            progressDrawable.setBounds(rect);

            thumbDrawable.setBounds(0, 0, thumbDrawable.getIntrinsicWidth(), thumbDrawable.getIntrinsicHeight());
        }


        setProgressDrawable(progressDrawable);
        setThumb(thumbDrawable);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            setProgress(currentProgress);
        }

    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // setParam reads these preferences, so it can only be called once inflation has finished.
        sharedPreferences = getContext().getSharedPreferences("type_flashligth", Context.MODE_PRIVATE);
        showImage();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

        int progress = seekBar.getProgress();
        // Snaps the release point to the nearest stop: 20 becomes 0 (screen), 30 becomes 50
        // (flashlight), 76 becomes 100 (screen-flashlight); exactly 25 or 75 snap to 50.
        if (progress < 25) {
            progress = 0;
            LIGHT_TYPE = SCREEN;
            rgLigthType.check(R.id.rb_screen);
            checkColor(rgLigthType, SCREEN);
        } else if (progress > 75) {
            progress = 100;
            LIGHT_TYPE = SCREEN_FLASHLIGHT;
            rgLigthType.check(R.id.rb_screen_flashlight);
            checkColor(rgLigthType, SCREEN_FLASHLIGHT);
        } else {
            progress = 50;
            LIGHT_TYPE = FLASHLIGHT;
            rgLigthType.check(R.id.rb_flashlight);
            checkColor(rgLigthType, FLASHLIGHT);
        }
        SoundControl.playOnce(SoundEffect.SOUND_SEEKCHANGE);
        seekBar.setProgress(progress);
        // commit writes synchronously, so the value is stored before the analytics event and the
        // listener run.
        sharedPreferences.edit().putInt("lightType", LIGHT_TYPE).commit();
        MobclickAgent.onEvent(getContext(), "LED_Type", ChangeFlashTypeSeekBar.TYPE_DATA[ChangeFlashTypeSeekBar.LIGHT_TYPE]);
        ObjectFactory.getInstance().getConstantUtil().flashlightType = ChangeFlashTypeSeekBar.LIGHT_TYPE;
        // Called last, once every other copy of the type is updated; the listener comes from
        // setParam.
        changeLightType.ligthTypeChange(LIGHT_TYPE);
    }

    /**
     * Notified on every release with the snapped type, even when the type did not change.
     */
    public interface IChangeLightType {
        /**
         * 切换后
         */
        void ligthTypeChange(int lightType);
    }


}
