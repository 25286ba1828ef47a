/*
 * Feeds locally stored skins into the theme grid: each cell inflated from item_theme_local is an
 * ItemThemeLocalView that binds itself from its Skin.
 */
package com.telnono.flashlight.ui.theme;

import android.content.Context;
import android.view.View;

import com.telnono.flashlight.R;
import com.telnono.flashlight.model.Skin;

import java.util.List;

/** 本地皮肤管理 */
public class LocalThemeGridAdapter extends BaseThemeAdapter<Skin, ThemeItemHolder> {
	public LocalThemeGridAdapter(Context context, List<Skin> objects) {
		super(context, R.layout.item_theme_local, objects);
	}

	public void setParamAdapter() {

	}

	@Override
	protected ThemeItemHolder createHolder() {
		return new ThemeItemHolder();
	}

	@Override
	protected void initHolder(int position, View v, ThemeItemHolder holder) {
		holder.itemThemeView = (ItemThemeLocalView) v;
	}

	/**
	 * No per-position setup is needed here, unlike the online adapter, which tags its progress
	 * bar.
	 */
	@Override
	protected void initParamsHolder(int position, ThemeItemHolder holder, Skin item) {

	}

	@Override
	protected void bundleValue(int position, ThemeItemHolder holder, Skin item) {
		holder.itemThemeView.bind(options, this, item);
	}

}
