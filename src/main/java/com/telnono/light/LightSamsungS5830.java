package com.telnono.light;

import android.content.Context;

/**
 * GT-S5830 flash control. The LED is driven through the same camera preview as LightOther; what
 * differs for this model is elsewhere: Light.clearMemory neither turns it off nor releases it, and
 * the screens show a notice that it cannot blink.
 */
public class LightSamsungS5830 extends LightOther {

	public LightSamsungS5830(Context activity) {
		super(activity);
	}
}
