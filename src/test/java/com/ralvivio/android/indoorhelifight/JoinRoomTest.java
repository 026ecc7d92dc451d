/*
 * Joins a room another player made and checks the guest's view of it, then taps rooms that can't
 * be joined and checks each gives its own error toast. Other players are protocol clients that log
 * in and make rooms; closing them in try-with-resources logs them out, which frees their rooms.
 */
package com.ralvivio.android.indoorhelifight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.KeyEvent;
import android.view.View;

import java.io.IOException;

import org.junit.Test;

/** Joining a room from the lobby (job 7), and leaving it by Back (job 8). */
public class JoinRoomTest extends RoomCase {
	@Test
	public void joinsAnOpenRoomAsGuest() throws IOException {
		try (Player host = new Player()) {
			// make(2) takes the first free slot for two players and enters it, so the app's
			// account fills the room when it joins.
			int no = host.make(2);
			RoomActivity room = join(no);
			assertFalse(Global.player.isHost());
			// The guest sees the host marked O with a new account's rank of 1000, no kick button
			// on the host's row and no start button.
			assertEquals("O", text(player(room, host.name), R.id.txtHost));
			assertEquals("1000", text(player(room, host.name), R.id.txtRank));
			assertEquals("", text(player(room, me), R.id.txtHost));
			assertEquals(View.INVISIBLE, player(room, host.name).findViewById(R.id.btnKick).getVisibility());
			assertEquals(View.INVISIBLE, room.findViewById(R.id.btnStart).getVisibility());
			room.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			waitFor("the room to close", room::isFinishing);
		}
	}

	@Test
	public void fullPlayingAndGoneRoomsShowTheirToasts() throws IOException {
		try (Player one = new Player(); Player two = new Player()) {
			// Both rooms hold one player, so each is full as soon as its maker enters.
			int full = one.make(1), playing = two.make(1);
			// After requests 14 and 15 the lobby is expected to treat this room as playing, as the
			// toast awaited below shows.
			two.request((short) 14, two.id, (byte) 1);
			two.request((short) 15, two.id, (byte) 0);
			LobbyActivity lobby = lobby();
			tapRoom(lobby, full);
			waitFor("the full room's toast", () -> toasted(lobby.getString(R.string.err4)));
			// playing and full at once: shown as playing
			tapRoom(lobby, playing);
			waitFor("the playing room's toast", () -> toasted(lobby.getString(R.string.err7)));
			// a row the lobby was not told is gone: the server refuses with its error
			int gone = freeRoom(lobby);
			// Push 9 marks the free slot as joinable in the lobby's list although no one made it
			// on the server, so tapping the stale row gets the server's refusal.
			push((short) 9, (short) gone, (byte) 1, (byte) 2, 0, 0, (byte) 3, (byte) 0);
			waitFor("the stale row", () -> lobby.getString(R.string.btnEnterEnter).equals(state(lobby, gone)));
			tapRoom(lobby, gone);
			waitFor("the server's refusal", () -> toasted(lobby.getString(R.string.err5)));
		}
	}
}
