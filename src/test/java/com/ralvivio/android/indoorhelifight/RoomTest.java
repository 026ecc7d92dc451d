/*
 * Drives the room screen against GameServer, with a second Player and the RoomCase helpers acting
 * as the other member. The other player makes or joins rooms and sends ready, leave and kick
 * requests, and each test waits for the room screen to show the effect. Command numbers follow
 * GameServer: 10 enters a room, 11 leaves it, 14 sets ready and 27 kicks.
 */
package com.ralvivio.android.indoorhelifight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.ralvivio.android.playing.PlayingActivity;

import java.io.IOException;

import org.junit.Test;

/**
 * The room screen (job 8): players with host mark and state, ready, start, kick, and what the
 * others do. The others' pushes come to the app's own port too (same address), so the app also
 * gets those meant for them.
 */
public class RoomTest extends RoomCase {
	/**
	 * Reads the ready-state text in the named player's row; the tests compare it with the btnReady
	 * and btnWait strings.
	 */
	private String ready(RoomActivity room, String name) {
		return text(player(room, name), R.id.txtReady);
	}

	@Test
	public void hostStartsTheMatchOnceAllAreReady() throws IOException {
		try (Player other = new Player()) {
			short no = other.make(2);
			RoomActivity room = join(no);
			// The other player made the room, so it is host; when it leaves (11), GameServer
			// passes host to the remaining player with the lowest seat, which is us.
			other.request((short) 11, other.id, (byte) 0);
			waitFor("the host to leave", () -> player(room, other.name) == null);
			waitFor("the host mark", () -> "O".equals(text(player(room, me), R.id.txtHost)));
			assertTrue(Global.player.isHost());
			// Rejoining (10) brings the other back as a plain player because the room already has
			// a host, so the host checks below apply to us.
			other.request((short) 10, other.id, no, (byte) 0);
			waitFor("the new player", () -> player(room, other.name) != null);
			other.request((short) 14, other.id, (byte) 1);
			waitFor("the other ready", () -> room.getString(R.string.btnReady).equals(ready(room, other.name)));
			View btnReady = room.findViewById(R.id.btnReady), start = room.findViewById(R.id.btnStart), leave = room.findViewById(R.id.btnLeave);
			// Start stays hidden while we, the host, are not ready, even though the other player
			// is.
			assertEquals(View.INVISIBLE, start.getVisibility());
			btnReady.performClick();
			waitFor("the start button", () -> start.getVisibility() == View.VISIBLE);
			assertEquals(room.getString(R.string.btnReady), ready(room, me));
			// While we are ready, leave is disabled; un-readying enables it again.
			assertFalse(leave.isEnabled());
			// Waits for the ready button to be enabled again before the next tap, as it may still
			// be disabled from the previous click.
			waitFor("the ready button", btnReady::isEnabled);
			btnReady.performClick();
			waitFor("the start button to hide", () -> start.getVisibility() == View.INVISIBLE);
			assertEquals(room.getString(R.string.btnWait), ready(room, me));
			assertTrue(leave.isEnabled());
			waitFor("the ready button", btnReady::isEnabled);
			btnReady.performClick();
			// start waits for our own reply to 14, which may come after the button shows: tap until it starts
			waitFor("the match", () -> start.getVisibility() == View.VISIBLE && start.performClick()
					&& shadowOf(room).peekNextStartedActivity() != null);
			Intent match = shadowOf(room).getNextStartedActivity();
			assertEquals(PlayingActivity.class.getName(), match.getComponent().getClassName());
			assertEquals(3, match.getByteExtra("TIME", (byte) 0));
		}
	}

	@Test
	public void hostKicksAPlayer() throws IOException {
		// Here we make the room ourselves from the lobby, so we are host from the start.
		LobbyActivity lobby = lobby();
		int no = freeRoom(lobby);
		MakeRoomActivity make = makeRoom(lobby, no);
		make.findViewById(R.id.btnMake).performClick();
		RoomActivity room = room(make);
		try (Player other = new Player()) {
			// The room number is cast to short because GameServer's RoomIn reads it as a short.
			other.request((short) 10, other.id, (short) no, (byte) 0);
			waitFor("the new player", () -> player(room, other.name) != null);
			View kick = player(room, other.name).findViewById(R.id.btnKick);
			// As host we see a kick button on the other player's row.
			assertEquals(View.VISIBLE, kick.getVisibility());
			kick.performClick();
			// GameServer pushes 27 with the kicked id to every player, and the screen toasts that
			// name followed by kicked2.
			waitFor("the kick", () -> toasted(other.name + room.getString(R.string.kicked2)));
			waitFor("the player to go", () -> player(room, other.name) == null);
		}
	}

	@Test
	public void kickedByTheHost() throws IOException {
		try (Player host = new Player()) {
			int no = host.make(2);
			RoomActivity room = join(no);
			// The host kicks our id, so GameServer pushes 11 to us, which closes the room screen,
			// and the toast names us.
			host.request((short) 27, host.id, Global.player.getId());
			waitFor("the room to close", room::isFinishing);
			assertTrue(toasted(me + room.getString(R.string.kicked2)));
		}
	}
}
