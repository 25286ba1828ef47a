/*
 * Grid cell for local skins that adds two delete-mode statuses to the base badge and background
 * handling. A tap switches to the default skin unless it is already in use, or to a downloaded
 * skin marked THEME_NOUSED; other statuses do nothing.
 */
package com.telnono.flashlight.ui.theme;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.telnono.flashlight.R;
import com.telnono.flashlight.model.Skin;

public class ItemThemeLocalView extends BaseItemThemeView {

    public ItemThemeLocalView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    public void bind(DisplayImageOptions options, IChangeThemeListener changeThemeListener,
                     Skin skin) {
        this.changeThemeListener = changeThemeListener;
        tvThemeName.setText(skin.name);
        setSelectThemeItem(skin.status);
        loaderImage(options, skin);
    }

    @Override
    protected void setSelectThemeItem(int status) {
        // The base call runs first and hides the badge for the delete statuses; these branches
        // then replace the background and, for the used skin, show the used badge again.
        super.setSelectThemeItem(status);
        if (status == THEME_PREPARE_DEL) {
            this.setBackgroundResource(R.drawable.ic_theme_del_item_selected_bg);
        } else if (status == THEME_PREPARE_DEL_USED) {
            this.setBackgroundResource(R.drawable.ic_theme_del_item_selected_bg);
            ivThemeDownloaded.setBackgroundResource(R.drawable.ic_theme_used);
            ivThemeDownloaded.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void updateBind(Skin skin) {
        setSelectThemeItem(skin.status);
    }

    @Override
    public void changeThemeView(Skin skin) {
        // The default-skin check comes first, so a default skin marked THEME_NOUSED goes to
        // changeDefault rather than changeDownloaded.
        if (skin.isDefauleTheme && skin.status != THEME_USED) {
            changeDefault(skin);
        } else if(skin.status == THEME_NOUSED){
            changeDownloaded(skin);
        }
    }
}
