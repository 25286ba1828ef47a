/*
 * The callback carries no data; a skin switch saves its settings before notifying.
 */
package com.telnono.flashlight.ui.theme;

public interface ChangeThemeObsever {
    public void changeTheme();
}
