/*
 * Covers the login screen. The status page decides whether login is allowed, a send to an
 * unresolvable host fails before the UDP timeout, and a good login opens the lobby and saves the
 * account with or without its password. Wrong passwords and empty fields show their toasts.
 * saved() reloads the stored account and fails the test if none is stored.
 */
package com.ralvivio.android.indoorhelifight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class LoginTest extends OnlineCase {
	private static AccountData saved() {
		AccountData account = new AccountData();
		assertTrue(account.load(RuntimeEnvironment.getApplication()));
		return account;
	}

	@Test
	public void statusPageEnablesLoginOrShowsItsMessage() throws IOException {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class);
		LoginActivity login = open(LoginActivity.class, intent);
		waitFor("ok to enable login", () -> login.findViewById(R.id.btnLogin).isEnabled());
		// The status file decides the page: ok enables login, ng:text shows text in a dialog and
		// keeps login disabled, and bare ng shows an empty message.
		Path status = Paths.get("stubs/server/status.txt");
		try {
			Files.writeString(status, "ng:Closed for upkeep");
			LoginActivity closed = open(LoginActivity.class, intent);
			waitFor("the server's message", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
			assertEquals("Closed for upkeep", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			assertFalse(closed.findViewById(R.id.btnLogin).isEnabled());
			Files.writeString(status, "ng");
			// The dialog from the first ng page is kept so the wait below ends only on a new one.
			AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
			open(LoginActivity.class, intent);
			waitFor("an empty message", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
			assertEquals("", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		} finally {
			// Reset to ok in finally, since the other tests need login enabled.
			Files.writeString(status, "ok");
		}
	}

	@Test
	public void failedSendTimesOutAtOnce() {
		String server = Global.SERVER_ADDRESS;
		// A .invalid host can't resolve, so the send fails at once; the elapsed time must stay
		// under UDPConnecter.TIMEOUT to show the failure did not wait out the reply timeout.
		Global.SERVER_ADDRESS = "offline.invalid";
		try {
			long start = System.currentTimeMillis();
			LoginActivity login = login("nobody1", "pass1", false);
			waitFor("the timeout", () -> login.getString(R.string.errServerDisconnect).equals(latestToast()));
			assertTrue(System.currentTimeMillis() - start < UDPConnecter.TIMEOUT);
		} finally {
			// Restored even on failure because the address is static and every later test uses it.
			Global.SERVER_ADDRESS = server;
		}
	}

	@Test
	public void rightPasswordOpensLobbyAndSavesAccount() throws IOException {
		String name = newAccount();
		LobbyActivity lobby = toLobby(login(name, "pass1", true));
		// The lobby pads the name with two spaces; a new account's rank reads 1000.
		assertEquals("  " + name, ((TextView) lobby.findViewById(R.id.txtName)).getText().toString());
		assertEquals("1000", ((TextView) lobby.findViewById(R.id.txtRank)).getText().toString());
		assertEquals(name, saved().getName());
		assertEquals("pass1", saved().getPass());
		assertTrue(saved().getSavePass());
		lobby.findViewById(R.id.btnLogout).performClick();
		waitFor("the logout", lobby::isFinishing);
	}

	@Test
	public void untickedSaveKeepsOnlyTheName() throws IOException {
		String name = newAccount();
		LobbyActivity lobby = toLobby(login(name, "pass1", false));
		assertEquals(name, saved().getName());
		// With save unticked the name is still stored, but the password is stored empty.
		assertEquals("", saved().getPass());
		assertFalse(saved().getSavePass());
		lobby.findViewById(R.id.btnLogout).performClick();
		waitFor("the logout", lobby::isFinishing);
	}

	@Test
	public void refusalsShowTheirText() throws IOException {
		String name = newAccount();
		LoginActivity login = login(name, "wrong", true);
		waitFor("the refusal", () -> login.getString(R.string.err2).equals(latestToast()));
		// Empty fields are rejected before any request is sent, so a short idle is enough before
		// reading the toast.
		login(name, "", true);
		idle(100);
		assertEquals(login.getString(R.string.errNoPass), latestToast());
		login("", "pass1", true);
		idle(100);
		assertEquals(login.getString(R.string.errNoName), latestToast());
		// None of these refused logins stored an account.
		assertFalse(new AccountData().load(login));
	}
}
