/*
 * Abstract activity that adds title-bar helpers. Each setter looks up a fixed id (title, back,
 * title_name) in the current layout, so that layout must contain the id; otherwise findViewById
 * returns null and the call throws NullPointerException. onBack finishes the activity.
 */
package com.telnono.flashlight.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnono.flashlight.R;

/**
 * 标题栏
 */
public abstract class ShareTitleActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();
		// Runs after BaseActivity has already called initView, initListener and initData. It is
		// empty here, so a subclass overrides it to adjust the title height.
		autoTiltleHeight();
	}

	protected void setTitleBackground(int resId) {
		View view = findViewById(R.id.title);
		view.setBackgroundResource(resId);
	}

	protected void setTitleBackBtn(int resId) {
		ImageView back = (ImageView) findViewById(R.id.back);
		back.setBackgroundResource(resId);
	}

	protected void setTitleName(int resid) {
		TextView name = (TextView) findViewById(R.id.title_name);
		name.setText(resid);
	}

	protected void setTitleNameColor(int color) {
		TextView name = (TextView) findViewById(R.id.title_name);
		name.setTextColor(color);
	}

	protected void setTitleName(String mData) {
		TextView name = (TextView) findViewById(R.id.title_name);
		name.setText(mData);
	}

	public void autoTiltleHeight() {
	}

	/**
	 * The public void (View) signature lets a layout name this method in android:onClick.
	 */
	public void onBack(View view) {
		finish();
	}
}
