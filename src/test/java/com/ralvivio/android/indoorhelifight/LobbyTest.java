/*
 * Opens a lobby as a fresh account and checks that its lists follow server pushes, along with the
 * watch toggle, logout by button and by Back, pop-up text by locale, closing on a connect-fail
 * push, cancelling of restarted timers, and the suspend and resume sent around help. The server's
 * log file shows which commands the app sent and what came back.
 */
package com.ralvivio.android.indoorhelifight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.widget.Adapter;
import android.widget.ImageButton;
import android.widget.ListView;

import com.ralvivio.android.playing.HelpActivity;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** The lobby (job 5) and the connection upkeep every screen has (job 16), shown on the lobby. */
public class LobbyTest extends OnlineCase {
	private LobbyActivity openLobby() throws IOException {
		return toLobby(login(newAccount(), "pass1", false));
	}

	/**
	 * Reads one column from each row map of a list's adapter; an unset adapter gives an empty list
	 * rather than an error.
	 */
	private static List<String> rows(LobbyActivity lobby, int list, String column) {
		Adapter adapter = ((ListView) lobby.findViewById(list)).getAdapter();
		List<String> rows = new ArrayList<>();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) rows.add((String) ((Map<?, ?>) adapter.getItem(i)).get(column));
		return rows;
	}

	private static boolean listsUser(LobbyActivity lobby, String name) {
		// User rows pad the name with two leading spaces, as the lobby's own name field does.
		return rows(lobby, R.id.listUser, "name").contains("  " + name);
	}

	private void logout(LobbyActivity lobby) {
		lobby.findViewById(R.id.btnLogout).performClick();
		waitFor("the logout", lobby::isFinishing);
	}

	@Test
	public void listsUsersAndRoomsKeptCurrentByPushes() throws IOException {
		LobbyActivity lobby = openLobby();
		assertTrue(listsUser(lobby, Global.player.getName()));
		// Ten room rows, the slots 1 to 10 that Player.make tries.
		assertEquals(10, rows(lobby, R.id.listRoom, "no").size());
		// Push 6 adds user 99999 named pushed1, and push 7 with the same id removes it.
		push((short) 6, 99999, "pushed1", 1234, (short) 0, (byte) 0);
		waitFor("the pushed user", () -> listsUser(lobby, "pushed1"));
		push((short) 7, 99999);
		waitFor("the user to go", () -> !listsUser(lobby, "pushed1"));
		ImageButton watch = lobby.findViewById(R.id.btnWatch);
		// Each click flips the image, so two clicks bring it back to battle.
		watch.performClick();
		assertEquals(R.drawable.btn_watch, shadowOf(watch.getDrawable()).getCreatedFromResId());
		watch.performClick();
		assertEquals(R.drawable.btn_battle, shadowOf(watch.getDrawable()).getCreatedFromResId());
		logout(lobby);
	}

	@Test
	public void backLogsOut() throws IOException {
		LobbyActivity lobby = openLobby();
		lobby.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitFor("the logout", lobby::isFinishing);
	}

	@Test
	public void popTextShowsAndConnectFailCloses() throws IOException {
		LobbyActivity lobby = openLobby();
		push((short) 35, "Server news", "jp news");
		waitFor("the pop-up", () -> "Server news".equals(latestToast()));
		Locale locale = Locale.getDefault();
		// Push 35 carries an English and a Japanese text, and the lobby picks one by the default
		// locale; finally restores the locale so later tests are unaffected.
		Locale.setDefault(Locale.JAPAN);
		try {
			push((short) 35, "Server news", "jp news");
			waitFor("the Japanese pop-up", () -> "jp news".equals(latestToast()));
		} finally {
			Locale.setDefault(locale);
		}
		// Push 34 closes the lobby with the second disconnect message.
		push((short) 34);
		waitFor("the screen to close", lobby::isFinishing);
		assertEquals(lobby.getString(R.string.errServerDisconnect2), latestToast());
	}

	@Test
	public void restartedChecksCancelTheirEarlierTimers() throws IOException {
		LobbyActivity lobby = openLobby();
		// The timer is read before the restart; schedule throwing IllegalStateException proves
		// setCheckConnectEnable cancelled it instead of leaving it running beside a new one.
		Timer results = ReflectionHelpers.getField(lobby, "_timer2");
		lobby.setCheckConnectEnable(true);
		assertThrows(IllegalStateException.class, () -> results.schedule(new TimerTask() {
			@Override
			public void run() {
			}
		}, 1000));
		logout(lobby);
	}

	@Test
	public void helpSuspendsAndLobbyResumes() throws IOException {
		LobbyActivity lobby = openLobby();
		// %d is left for the command, so one pattern matches this account's log lines for both 32
		// and 33.
		String log = " cmd %d id " + Global.player.getId() + " ";
		lobby.findViewById(R.id.btnHelp).performClick();
		follow(lobby, HelpActivity.class);
		// Opening help sends command 32, which the log shows got no reply.
		waitFor("the suspend", () -> serverLog().contains(String.format(log, 32) + "(no reply)"));
		// Another client registers and logs in while the lobby is away, so the user list shows it
		// only if the lobby reloads on return.
		String other = newAccount();
		try (OtherPlayer p = new OtherPlayer()) {
			p.request((short) 39, other, "pass1", 2);
		}
		back();
		waitFor("the lobby info again", () -> listsUser(lobby, other));
		// Back on the lobby, command 33 was sent and answered 0.
		assertTrue(serverLog().contains(String.format(log, 33) + "-> 0"));
		logout(lobby);
	}

	private static String serverLog() {
		try {
			// The whole log is read on each call; a read failure becomes an unchecked error that
			// ends the wait.
			return Files.readString(Paths.get("/tmp/helisrv.log"));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
