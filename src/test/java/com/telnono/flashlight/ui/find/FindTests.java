package com.telnono.flashlight.ui.find;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;



import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Shared by the tests of the find screens. */
public final class FindTests {

	/**
	 * Runs the main looper, its clock going on by frames, until done holds (fetches and
	 * submissions run on other threads).
	 */
	public static void idleUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}
}
