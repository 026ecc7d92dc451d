/*
 * Makes a room in the lobby's first free slot and checks that the room screen gets the chosen
 * settings back, with the app as host. It then cancels the make screen and checks that a slot
 * another player takes meanwhile is refused. The room screen's intent extras carry what the
 * server's reply gave back.
 */
package com.ralvivio.android.indoorhelifight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import java.io.IOException;

import org.junit.Test;

/** Making a room from the lobby (job 6), and leaving it by the button (job 8). */
public class MakeRoomTest extends RoomCase {
	@Test
	public void makesTheChosenRoomAndEntersAsHost() throws IOException {
		LobbyActivity lobby = lobby();
		int no = freeRoom(lobby);
		MakeRoomActivity make = makeRoom(lobby, no);
		// The make screen shows its slot number through fmtRoomNo.
		assertEquals(String.format(make.getString(R.string.fmtRoomNo), no), text(make.findViewById(R.id.mainLayout), R.id.txtNo));
		((RadioGroup) make.findViewById(R.id.rdoMember)).check(R.id.rdoMember3);
		((RadioGroup) make.findViewById(R.id.rdoLevel)).check(R.id.rdoLevel2);
		((RadioGroup) make.findViewById(R.id.rdoTime)).check(R.id.rdoTime3);
		// The radio picks above are the third member, second level and third time options; the
		// asserts below give their values: 3 players, ranks 900 to 1100, 5 minutes.
		make.findViewById(R.id.btnMake).performClick();
		RoomActivity room = room(make);
		// the server's reply to 10 gives back what 8 made: 3 players, rank 1000 +-100, 5 minutes
		Intent made = room.getIntent();
		assertEquals(3, made.getByteExtra("MEMBER", (byte) 0));
		assertEquals(900, made.getIntExtra("MIN_LEVEL", 0));
		assertEquals(1100, made.getIntExtra("MAX_LEVEL", 0));
		assertEquals(5, made.getByteExtra("TIME", (byte) 0));
		assertTrue(Global.player.isHost());
		assertEquals("O", text(player(room, me), R.id.txtHost));
		// The list has one row per place, three here, though only the host has joined.
		assertEquals(3, ((ViewGroup) room.findViewById(R.id.listRoomUser)).getChildCount());
		// Start stays hidden even for the host, with one of three places taken.
		assertEquals(View.INVISIBLE, room.findViewById(R.id.btnStart).getVisibility());
		room.findViewById(R.id.btnLeave).performClick();
		waitFor("the room to close", room::isFinishing);
	}

	@Test
	public void cancelClosesAndATakenRoomIsRefused() throws IOException {
		LobbyActivity lobby = lobby();
		int no = freeRoom(lobby);
		MakeRoomActivity make = makeRoom(lobby, no);
		make.findViewById(R.id.btnCancel).performClick();
		assertTrue(make.isFinishing());
		// The adapter object is kept so the wait can tell when the lobby has reloaded its lists
		// after Back.
		Object rows = rooms(lobby).getAdapter();
		back();
		waitFor("the lobby info again", () -> rooms(lobby).getAdapter() != rows);
		MakeRoomActivity again = makeRoom(lobby, no);
		try (Player other = new Player()) {
			// The other player takes the slot with request 8 while this make screen is open, so
			// the app's make is refused with err6 and the screen closes.
			other.request((short) 8, other.id, (short) no, (byte) 2, 0, 0, (byte) 3);
			again.findViewById(R.id.btnMake).performClick();
			waitFor("the refusal", () -> toasted(again.getString(R.string.err6)));
			assertTrue(again.isFinishing());
		}
	}
}
