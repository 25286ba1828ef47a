/*
 * Groups the flashlight switch with a rotating timer dial and keeps the two in step. After
 * inflation it decodes two background images on a worker thread and posts them back through a
 * Handler, then wires two listeners: a tap on the switch moves the dial, plays a click and reports
 * the current flashlightType, while the dial's timer end turns an open switch off and stops the
 * light service. Outer code drives the same views without taps through viewCloseState,
 * viewCloseStateNoVioce and viewCloseBaseTime, and swaps themes with showImage or loadThemeImage.
 * setChangeFlashlightType must be called before a tap or timer end reaches
 * changeFlashLighrListener.
 */
package com.telnono.flashlight.ui.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.telnono.flashlight.R;
import com.telnono.flashlight.util.BitmapUtil;
import com.telnono.flashlight.util.L;
import com.telnono.flashlight.util.ObjectFactory;
import com.telnono.flashlight.util.SoundEffect;
import com.telnono.light.Light;

public class TimeCloseView extends LinearLayout {

    private ImageView iv_scale_bg;
    private RotateView rotateView;
    private SwitchFlashlightButton flashlightButton;
    private ImageView iv_flashlight_switch_bg;
    /**
     * Set only through setChangeFlashlightType; both listeners call it without a null check.
     */
    private ChangeFlashTypeSeekBar.IChangeLightType changeFlashLighrListener;
    /**
     * Created when the view is constructed, so it posts to that thread's Looper, the UI thread for
     * an inflated layout.
     */
    Handler handler = new Handler();

    public TimeCloseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        iv_scale_bg = (ImageView) findViewById(R.id.scale_bg);
        rotateView = (RotateView) findViewById(R.id.rotating);
        iv_flashlight_switch_bg = (ImageView) findViewById(R.id.flashlight_switch_bg);
        flashlightButton = (SwitchFlashlightButton) findViewById(R.id.flashlight_switch);

        // Decoding runs off the UI thread, and only the setImageBitmap calls are posted back,
        // because views must be changed on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {

                final Bitmap ic_scale_bg = BitmapUtil.parsingThemeBitmap(getContext(),
                        R.drawable.ic_scale_bg);
                final Bitmap ic_flashlight_switch = BitmapUtil.parsingThemeBitmap(getContext(),
                        R.drawable.ic_flashlight_switch);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Times only the two setImageBitmap calls and logs the elapsed
                        // milliseconds.
                        long time = System.currentTimeMillis();
                        iv_scale_bg.setImageBitmap(ic_scale_bg);
                        iv_flashlight_switch_bg.setImageBitmap(ic_flashlight_switch);
                        long time1 = System.currentTimeMillis();
                        L.e("dev", "timecloseview time = " + (time1 - time));
                    }
                });

            }
        }).start();

        rotateView.setOnTimeEndListener(new RotateView.OnTimeEndlistener() {

            @Override
            public void timeEnd() {
                // Only an open switch is closed; setOpen does not fire the switch's own listener,
                // so the sound and the listener call are made here instead.
                if (flashlightButton.isOpen()) {
                    flashlightButton.setOpen(false);
                    SoundControl.playOnce(SoundEffect.SOUND_CLICK_OFF_Close);
                    changeFlashLighrListener.ligthTypeChange(ObjectFactory.getInstance().getConstantUtil().flashlightType);
                    Light.stopForServiceLight(getContext());
                }
            }

            @Override
            public void timeStart() {
                // When the timer starts, the dial angle is refreshed only while the light is on.
                if (flashlightButton.isOpen()) {
                    rotateView.openRotateDegree(ObjectFactory.getInstance()
                            .getConstantUtil().flashlightType);
                }
            }

        });
        flashlightButton
                .setOnFlashLightSwitchListener(new SwitchFlashlightButton.OnFlashLightSwitchListener() {

                    @Override
                    public void switchState(boolean isOpen) {
                        // Runs after the button has already flipped its state; the dial follows
                        // that state, then the outer listener gets the flashlightType rather than
                        // the on/off value.
                        rotateView.switchState(isOpen);
                        if (isOpen) {
                            rotateView.openRotateDegree(ObjectFactory
                                    .getInstance().getConstantUtil().flashlightType);
                            // This path plays the click without checking systemvoice, unlike
                            // viewCloseState.
                            SoundControl.playOnce(SoundEffect.SOUND_CLICK_ON_OPEN);
                        } else {
                            rotateView.closeRotateDegree();
                            SoundControl.playOnce(SoundEffect.SOUND_CLICK_OFF_Close);
                        }
                        changeFlashLighrListener.ligthTypeChange(ObjectFactory
                                .getInstance().getConstantUtil().flashlightType);

                    }
                });
    }

    public void setChangeFlashlightType(
            ChangeFlashTypeSeekBar.IChangeLightType function) {
        this.changeFlashLighrListener = function;
    }

    public boolean isOpenFlashlightState() {
        return flashlightButton.isOpen();
    }

    /**
     * The sound is played before the views change, and only when systemvoice is set.
     */
    public void viewCloseState(boolean isOpen) {
        // 先声音
        if (ObjectFactory.getInstance().getConstantUtil().systemvoice) {
            if (isOpen) {
                SoundControl.playOnce(SoundEffect.SOUND_CLICK_ON_OPEN);
            } else {
                SoundControl.playOnce(SoundEffect.SOUND_CLICK_OFF_Close);
            }
        }
        viewCloseStateNoVioce(isOpen);
    }

    /**
     * Updates the button and dial without sound and without calling changeFlashLighrListener;
     * opening leaves the dial angle as it is.
     */
    public void viewCloseStateNoVioce(boolean isOpen) {
        // 后更新view
        flashlightButton.setOpen(isOpen);
        rotateView.switchState(isOpen);
        if (!isOpen) {
            rotateView.closeRotateDegree();
        }
    }

    /**
     * Sets the dial from a time value for the current flashlightType; the button state is not
     * changed.
     */
    public void viewCloseBaseTime(int time) {
        rotateView.openRotateDegreeBaseTime(time, ObjectFactory.getInstance()
                .getConstantUtil().flashlightType);
    }

    //取背景图片
    public void showImage() {
        Bitmap bmScale = BitmapUtil.getThemeBitmap(getContext(),
                R.drawable.ic_scale_bg);
        iv_scale_bg.setImageBitmap(bmScale);

        Bitmap bitmapBg = BitmapUtil.getThemeBitmap(getContext(),
                R.drawable.ic_flashlight_switch);
        iv_flashlight_switch_bg.setImageBitmap(bitmapBg);

        // Passes the reload down so the dial and button swap their own bitmaps as well.
        rotateView.showImage();
        flashlightButton.showImage();
    }

    //load
    public void loadThemeImage() {
        // Makes the same calls as showImage but keeps none of the returned bitmaps, so nothing on
        // screen changes.
        BitmapUtil.getThemeBitmap(getContext(),
                R.drawable.ic_scale_bg);
        BitmapUtil.getThemeBitmap(getContext(),
                R.drawable.ic_flashlight_switch);
        rotateView.loadThemeImage();
        flashlightButton.loadThemeImage();
    }
}
