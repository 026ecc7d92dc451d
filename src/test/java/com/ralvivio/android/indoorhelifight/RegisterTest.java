/*
 * Drives the register screen against the server. A new name succeeds, is saved with its password
 * and leads to login, and the same name a second time is refused. Local checks reject a short
 * name, a name with symbols and a short password.
 */
package com.ralvivio.android.indoorhelifight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class RegisterTest extends OnlineCase {
	private EntryActivity openEntry() {
		EntryActivity entry = open(EntryActivity.class, new Intent(RuntimeEnvironment.getApplication(), EntryActivity.class));
		// OK is enabled only once the status page allows it, as on the login screen.
		waitFor("the status page", () -> entry.findViewById(R.id.btnOk).isEnabled());
		return entry;
	}

	private void fill(EntryActivity entry, String name, String pass) {
		((EditText) entry.findViewById(R.id.edtName)).setText(name);
		((EditText) entry.findViewById(R.id.edtPassword)).setText(pass);
		entry.findViewById(R.id.btnOk).performClick();
	}

	@Test
	public void newNameIsSavedAndOpensLogin() {
		EntryActivity entry = openEntry();
		String name = uniqueName();
		fill(entry, name, "pass1");
		// Success finishes the entry screen, so the toast and the saved account are checked after.
		waitFor("the login screen", entry::isFinishing);
		assertEquals(entry.getString(R.string.msgEntrySuccess), latestToast());
		AccountData account = new AccountData();
		assertTrue(account.load(entry));
		assertEquals(name, account.getName());
		assertEquals("pass1", account.getPass());
		// Fails unless the entry screen started login last.
		follow(entry, LoginActivity.class);
	}

	@Test
	public void takenNameIsRefused() {
		EntryActivity entry = openEntry();
		String name = uniqueName();
		fill(entry, name, "pass1");
		waitFor("the login screen", entry::isFinishing);
		pauseAll();
		EntryActivity again = openEntry();
		fill(again, name, "other");
		waitFor("the refusal", () -> again.getString(R.string.errEntryFail).equals(latestToast()));
	}

	@Test
	public void checksNameAndPassword() {
		EntryActivity entry = openEntry();
		// abc has three letters and is too short; four pass the name checks, as abcd below shows
		// when only the password fails.
		fill(entry, "abc", "pass1");
		idle(100);
		assertEquals(entry.getString(R.string.errNameTooShort), latestToast());
		// Long enough but with - and !, so only the character check fails.
		fill(entry, "ab-cd!", "pass1");
		idle(100);
		assertEquals(entry.getString(R.string.errNameNotHankaku), latestToast());
		fill(entry, "abcd", "pw");
		idle(100);
		assertEquals(entry.getString(R.string.errPassTooShort), latestToast());
	}
}
