/*
 * Callbacks from a theme item view to its adapter: changeTheme after a switch completes,
 * changeItem to redraw one cell, and downloadProgressItem for download progress.
 */
package com.telnono.flashlight.ui.theme;

import com.telnono.flashlight.model.Skin;

public interface IChangeThemeListener {
    /**
     * 改变Theme
     *
     * @param skin
     */
    public void changeTheme(Skin skin);

    /**
     * 下载进度
     *
     * @param skin
     */
    public void downloadProgressItem(Skin skin);

    /**
     * 改变Item
     */
    public void changeItem(Skin skin);

}
