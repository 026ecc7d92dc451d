/*
 * Starts the launcher activity under Robolectric, follows the activity it launches and lets the
 * main looper run for about five seconds so that background work can post its results. It then
 * prints which screen opened and whether that screen's main button is enabled. main runs the
 * single test through JUnitCore, prints any failure traces and exits with 0 on success or 1
 * otherwise.
 */
package com.ralvivio.android.indoorhelifight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric from its launcher activity and reports the screen it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		Activity launcher = Robolectric.buildActivity(IndoorHeliFightActivity.class).create().get();
		Intent next = shadowOf(launcher).getNextStartedActivity();
		@SuppressWarnings("unchecked")
		Class<Activity> screenClass = (Class<Activity>) Class.forName(next.getComponent().getClassName());
		// setup() takes the activity through create, start and resume with the launcher's intent,
		// so its views exist before the loop.
		Activity screen = Robolectric.buildActivity(screenClass, next).setup().get();
		// CheckServer reads the status page on its own thread and posts the result.
		for (int i = 0; i < 50; i++) {
			Thread.sleep(100);
			// Idling the main looper each round runs whatever other threads posted to it; sleeping
			// alone would never deliver those results.
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The entry screen has an OK button, and any other screen reached here is taken to have a
		// login button.
		View button = screen.findViewById(screen instanceof EntryActivity ? R.id.btnOk : R.id.btnLogin);
		System.out.println("Opened " + screenClass.getSimpleName() + ", its button "
				+ (button.isEnabled() ? "enabled" : "disabled"));
	}
}
