/*
 * Shows the fixed declaration page opened from AboutActivity, styled with the same title
 * background, back button and title color as the About screen.
 */
package com.telnono.flashlight.ui.find;

import android.os.Bundle;

import com.telnono.flashlight.R;
import com.telnono.flashlight.ui.ShareTitleActivity;

public class DeclareActivity extends ShareTitleActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_declare);
	}

	@Override
	protected void initView() {
	}

	@Override
	protected void initListener() {

	}

	/**
	 * Only the title bar is set here; the page body comes entirely from the layout.
	 */
	@Override
	protected void initData() {
		setTitleBackground(R.drawable.ic_find_title_bg);
		setTitleBackBtn(R.drawable.button_back_bg);
		setTitleNameColor(getResources().getColor(R.color.find_title));
		setTitleName("声明");
	}

	@Override
	protected void clearMemory() {

	}

}
