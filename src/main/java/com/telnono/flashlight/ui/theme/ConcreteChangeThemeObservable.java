/*
 * Exposes notifyTheme, which the theme item views call after saving a skin switch.
 */
package com.telnono.flashlight.ui.theme;

public class ConcreteChangeThemeObservable extends ChangeThemeObservable{

    public void notifyTheme() {
        this.nodifyObservers();
    }
}
