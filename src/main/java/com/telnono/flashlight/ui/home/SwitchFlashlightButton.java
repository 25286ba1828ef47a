/*
 * Draws a round flashlight toggle that keeps its own on/off flag, starts from the configured
 * auto-open setting, and flips the flag when a touch is lifted. Touch handling only sets a pressed
 * flag and invalidates; onDraw then picks the open, closed or pressed bitmaps from that flag, the
 * on/off flag and the current themeCode, and centres them in the view. On each completed tap the
 * registered listener gets the new state, and on Meizu devices a hint is shown once, after the
 * first switch-on. The bitmaps must be loaded, by inflation or showImage, before the view is
 * drawn.
 */
package com.telnono.flashlight.ui.home;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;
import android.widget.Toast;

import com.telnono.flashlight.R;
import com.telnono.flashlight.util.BitmapUtil;
import com.telnono.flashlight.util.ObjectFactory;

public class SwitchFlashlightButton extends ImageButton {

    // 是否开启了闪光灯
    private boolean isOpen = ObjectFactory.getInstance().getConstantUtil().autoopen;
    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL; onDraw shows the pressed look only
     * while it is set.
     */
    private boolean isDown = false;
    private Bitmap bmOpen;
    private Bitmap bmClose;
    /**
     * bmPress is loaded only for themeCode 0 and is drawn over the normal image; the two bitmaps
     * below are loaded only for themeCode 1 and replace the normal image while pressed.
     */
    private Bitmap bmPress;
    private Bitmap bmOpenPress;
    private Bitmap bmClosePress;
    /**
     * Reused by every draw to hold the centring offset, so no new Matrix is made per frame.
     */
    private Matrix matrix = new Matrix();

    public SwitchFlashlightButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnFlashLightSwitchListener(
            OnFlashLightSwitchListener listener) {
        this.listener = listener;
    }

    public boolean isOpen() {
        return isOpen;
    }

    /**
     * Changes the state without calling the listener, so callers that drive the light themselves
     * use it to sync the picture; postInvalidate lets it be called from a non-UI thread.
     */
    public void setOpen(boolean state) {
        this.isOpen = state;
        this.postInvalidate();
    }

    /**
     * Field initializers run after the super constructor, so getContext() already returns the
     * inflating context here.
     */
    private SharedPreferences mPref = PreferenceManager
            .getDefaultSharedPreferences(getContext());

    /**
     * Loads the theme bitmaps once the layout is inflated; with a themeCode other than 0 or 1 no
     * pressed bitmaps are loaded.
     */
    @Override
    protected void onFinishInflate() {
        bmOpen = BitmapUtil.parsingThemeBitmap(getContext(),
                R.drawable.ic_flashlight_switch_open);
        bmClose = BitmapUtil.parsingThemeBitmap(getContext(),
                R.drawable.ic_flashlight_switch_close);
        if (0 == ObjectFactory.getInstance().getConstantUtil().themeCode) {
            bmPress = BitmapUtil.parsingThemeBitmap(getContext(),
                    R.drawable.ic_flashlight_switch_press);
        } else if (1 == ObjectFactory.getInstance().getConstantUtil().themeCode) {
            bmOpenPress = BitmapUtil.parsingThemeBitmap(getContext(),
                    R.drawable.ic_flashlight_switch_open_press);
            bmClosePress = BitmapUtil.parsingThemeBitmap(getContext(),
                    R.drawable.ic_flashlight_switch_close_press);
        }
        if (isOpen) {
            setImageBitmap(bmOpen);
        } else {
            setImageBitmap(bmClose);
        }

    }

    /**
     * Reloads every bitmap through getThemeBitmap and reassigns the fields, so the next onDraw
     * uses the new theme's images.
     */
    public void showImage() {
        bmOpen = BitmapUtil.getThemeBitmap(getContext(),
                R.drawable.ic_flashlight_switch_open);
        bmClose = BitmapUtil.getThemeBitmap(getContext(),
                R.drawable.ic_flashlight_switch_close);
        if (0 == ObjectFactory.getInstance().getConstantUtil().themeCode) {
            bmPress = BitmapUtil.getThemeBitmap(getContext(),
                    R.drawable.ic_flashlight_switch_press);
        } else if (1 == ObjectFactory.getInstance().getConstantUtil().themeCode) {
            bmOpenPress = BitmapUtil.getThemeBitmap(getContext(),
                    R.drawable.ic_flashlight_switch_open_press);
            bmClosePress = BitmapUtil.getThemeBitmap(getContext(),
                    R.drawable.ic_flashlight_switch_close_press);
        }
        if (isOpen) {
            setImageBitmap(bmOpen);
        } else {
            setImageBitmap(bmClose);
        }
    }

    /**
     * Makes the same getThemeBitmap calls as showImage but keeps none of the results, so the
     * fields and the shown image stay unchanged.
     */
    public void loadThemeImage() {
        BitmapUtil.getThemeBitmap(getContext(),
                R.drawable.ic_flashlight_switch_open);
        BitmapUtil.getThemeBitmap(getContext(),
                R.drawable.ic_flashlight_switch_close);
        if (0 == ObjectFactory.getInstance().getConstantUtil().themeCode) {
            BitmapUtil.getThemeBitmap(getContext(),
                    R.drawable.ic_flashlight_switch_press);
        } else if (1 == ObjectFactory.getInstance().getConstantUtil().themeCode) {
            BitmapUtil.getThemeBitmap(getContext(),
                    R.drawable.ic_flashlight_switch_open_press);
            BitmapUtil.getThemeBitmap(getContext(),
                    R.drawable.ic_flashlight_switch_close_press);
        }
    }

    /**
     * Paints the chosen bitmap itself rather than calling super.onDraw. Every bitmap is placed at
     * half the view size minus half of bmOpen's size, with integer division: a 200x200 view and a
     * 120x80 bmOpen give a translation of (40, 60).
     */
    @Override
    protected void onDraw(Canvas canvas) {
        try {
            if (isDown) {
                if (isOpen) {
                    matrix.setTranslate(getWidth() / 2 - bmOpen.getWidth() / 2,
                            getHeight() / 2 - bmOpen.getHeight() / 2);
                    if (0 == ObjectFactory.getInstance().getConstantUtil().themeCode) {
                        canvas.drawBitmap(bmOpen, matrix, null);
                    } else if (1 == ObjectFactory.getInstance().getConstantUtil().themeCode) {
                        canvas.drawBitmap(bmOpenPress, matrix, null);
                    }
                } else {
                    matrix.setTranslate(getWidth() / 2 - bmOpen.getWidth() / 2,
                            getHeight() / 2 - bmOpen.getHeight() / 2);
                    if (0 == ObjectFactory.getInstance().getConstantUtil().themeCode) {
                        canvas.drawBitmap(bmClose, matrix, null);
                    } else if (1 == ObjectFactory.getInstance().getConstantUtil().themeCode) {
                        canvas.drawBitmap(bmClosePress, matrix, null);
                    }

                }
                // For themeCode 0 the pressed look is bmPress drawn over the normal open or closed
                // image at the same offset.
                if (0 == ObjectFactory.getInstance().getConstantUtil().themeCode) {
                    canvas.drawBitmap(bmPress, matrix, null);

                }
            } else {
                if (isOpen) {
                    matrix.setTranslate(getWidth() / 2 - bmOpen.getWidth() / 2,
                            getHeight() / 2 - bmOpen.getHeight() / 2);
                    canvas.drawBitmap(bmOpen, matrix, null);
                } else {
                    matrix.setTranslate(getWidth() / 2 - bmOpen.getWidth() / 2,
                            getHeight() / 2 - bmOpen.getHeight() / 2);
                    canvas.drawBitmap(bmClose, matrix, null);
                }
            }
        } catch (Exception e) {
            // A failed draw, for example a null bmOpen before loading, is only printed; the frame
            // keeps whatever was drawn before the failure.
            e.printStackTrace();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 在按钮上面按下时，在onDraw去绘制按下状态的按钮图
                isDown = true;
                invalidate();
                break;
            // The toggle happens on lift wherever the finger is, since no bounds check is made;
            // isOpen is flipped before the listener call, so the listener sees the new value.
            case MotionEvent.ACTION_UP:
                // 手指离开屏幕时，颠倒当前状态
                isOpen = !isOpen;
                isDown = false;
                invalidate();
                if (listener != null) {
                    listener.switchState(isOpen);
                    // 针对魅族,第一次从pref拿出,是false,然后第一次打开灯弹出提示,重新存入pref为true;第二次打开灯,pref拿出true,不会弹出提示
                    if (isOpen
                            && "meizu".equalsIgnoreCase(Build.MANUFACTURER)
                            && !mPref.getBoolean("meizu_toast", false)) {
                        Toast.makeText(
                                getContext(),
                                "如果打不开闪光灯，请打开手机设置-应用控制-随手电筒-勾选“摄像头（拍照/录像）”",
                                Toast.LENGTH_LONG).show();
                        // commit writes synchronously, so the flag is stored before a later tap
                        // reads it.
                        mPref.edit().putBoolean("meizu_toast", true).commit();
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // a cancelled touch toggles nothing; only the pressed image goes
                isDown = false;
                invalidate();
                break;
            default:
                break;
        }
        // Consuming every event, ACTION_DOWN included, is what lets this view receive the later
        // ACTION_UP or ACTION_CANCEL; because super.onTouchEvent is never called, a click listener
        // set on the base class is not fired.
        return true;
    }

    // 透过接口把状态传给TimeCloseView来处理
    // 当前状态isOpen为true时，手机闪光灯打开，为false时则关闭
    private OnFlashLightSwitchListener listener;

    /**
     * Called only from onTouchEvent on a completed tap, with the state just set.
     */
    public interface OnFlashLightSwitchListener {

        void switchState(boolean isOpen);
    }


}
