/*
 * Checks the launcher's first screen: with no saved account it starts the register screen, and
 * with one saved through AccountData it starts login.
 */
package com.ralvivio.android.indoorhelifight;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	private String launch() {
		// Only create runs, so the next screen must be started from there.
		Activity launcher = Robolectric.buildActivity(IndoorHeliFightActivity.class).create().get();
		return shadowOf(launcher).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void withoutAccountOpensRegister() {
		assertEquals(EntryActivity.class.getName(), launch());
	}

	@Test
	public void withSavedAccountOpensLogin() {
		AccountData account = new AccountData();
		account.setName("pilot");
		account.setPass("secret");
		// Each Robolectric test gets a fresh application, so the first test sees no saved account.
		account.save(RuntimeEnvironment.getApplication());
		assertEquals(LoginActivity.class.getName(), launch());
	}
}
