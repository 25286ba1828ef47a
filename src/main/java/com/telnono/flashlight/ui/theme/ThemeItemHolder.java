/*
 * Holds the theme view of one grid item.
 */
package com.telnono.flashlight.ui.theme;

public class ThemeItemHolder {

	public BaseItemThemeView itemThemeView;

}
