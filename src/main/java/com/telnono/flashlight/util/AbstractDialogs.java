/*
 * Each subclass dialog gets the Theme_dialog style; the layout stored at construction becomes the
 * content view only in onCreate, so its child views exist after that.
 */
package com.telnono.flashlight.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.telnono.flashlight.R;

/**
 * 使用自定义布局的对话框，子类在构造时给出布局
 */
public abstract class AbstractDialogs extends Dialog {

	private int layout;

	public AbstractDialogs(Context context, int layout) {
		super(context, R.style.Theme_dialog);
		this.layout = layout;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layout);
	}
}
