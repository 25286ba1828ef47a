/*
 * Keeps a list of theme observers and, when notified, calls changeTheme on each in the order they
 * were attached, on the caller's thread. An observer attached twice is called twice, and detach
 * removes one occurrence.
 */
package com.telnono.flashlight.ui.theme;

import java.util.ArrayList;
import java.util.List;

public abstract class ChangeThemeObservable {
    private List<ChangeThemeObsever> list = new ArrayList<ChangeThemeObsever>();

    public void attach(ChangeThemeObsever concreteObserver) {
        list.add(concreteObserver);
    }

    public void detach(ChangeThemeObsever concreteObserver) {
        list.remove(concreteObserver);
    }

    public void nodifyObservers() {
        for (ChangeThemeObsever observer : list) {
            observer.changeTheme();
        }
    }
}
