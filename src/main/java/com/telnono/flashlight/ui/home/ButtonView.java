/*
 * Draws a button whose background switches between themed normal and pressed bitmaps. Touch events
 * set a pressed flag and request a redraw, and each draw picks the drawable from that flag. The
 * drawables are first loaded after inflation and can be reloaded through showImage.
 */
package com.telnono.flashlight.ui.home;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import com.telnono.flashlight.R;
import com.telnono.flashlight.util.BitmapUtil;

public class ButtonView extends Button {
	@SuppressWarnings("unused")
	public interface OnFlashLightSwitchListener{
		void switchState(boolean on);
	}
	public ButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private boolean isDown= false;
	private BitmapDrawable bdNormal;

	private BitmapDrawable bdPress;

	@Override
	protected void onFinishInflate() {
		bdNormal =  BitmapUtil.parsingThemeBitmapDrawable(getContext(), R.drawable.ic_home_find_n);
		bdPress = BitmapUtil.parsingThemeBitmapDrawable(getContext(), R.drawable.ic_home_find_p);

		setBackgroundDrawable(bdNormal);
	}
	/**
	 * 
	 * @explain <p>利用工具类获取出新的Bitmap</p>
	 */
	public void showImage(){
		bdNormal = BitmapUtil.getThemeBitmapDrawable(getContext(), R.drawable.ic_home_find_n);
		bdPress = BitmapUtil.getThemeBitmapDrawable(getContext(), R.drawable.ic_home_find_p);
		setBackgroundDrawable(bdNormal);  
	}
	/**
	 * 
	 * @explain <p>预加载主题图片</p>
	 */
	
	public void loadThemeImage(){
		 // Both results are discarded, so any effect lies inside BitmapUtil.
		 BitmapUtil.getThemeBitmapDrawable(getContext(), R.drawable.ic_home_find_n);
		 BitmapUtil.getThemeBitmapDrawable(getContext(), R.drawable.ic_home_find_p);

	}
	@Override
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
		// The background is chosen on every draw, so replacing bdNormal or bdPress shows on the
		// next redraw.
		if(isDown){
			setBackgroundDrawable(bdPress);
		}else{
			setBackgroundDrawable(bdNormal);
		}
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			isDown = true;
			postInvalidate();
			break;
		case MotionEvent.ACTION_UP:
		// A cancelled gesture clears the flag too, so the normal image comes back even without
		// ACTION_UP.
		case MotionEvent.ACTION_CANCEL:
			isDown = false;
			postInvalidate();
			break;
		default:
			break;
		}
		// The event still reaches Button, so click handling keeps working.
		return super.onTouchEvent(event);
	}
}
