package com.ralvivio.android.indoorhelifight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

import org.junit.After;
import org.robolectric.shadows.ShadowToast;

/**
 * Base of the room tests (jobs 6 to 8): a logged-in lobby and its room rows, the room screen's
 * player rows, and other players who make rooms. Every account used logs out at the end, which
 * frees its room on the server.
 */
public abstract class RoomCase extends OnlineCase {
	/** The app's player name. */
	protected String me;
	private int account;

	/** Logs a new account in through the login screen and returns its lobby, loaded. */
	protected LobbyActivity lobby() throws IOException {
		LobbyActivity lobby = toLobby(login(newAccount(), "pass1", false));
		me = Global.player.getName();
		account = Global.player.getId();
		waitFor("the lobby info", () -> rooms(lobby).getCount() > 0);
		return lobby;
	}

	protected static ListView rooms(LobbyActivity lobby) {
		return lobby.findViewById(R.id.listRoom);
	}

	/** The lobby's row of the room, or -1. */
	private static int row(LobbyActivity lobby, int no) {
		for (int i = 0; i < rooms(lobby).getCount(); i++) {
			if (String.format("%02d  ", no).equals(column(lobby, i, "no"))) return i;
		}
		return -1;
	}

	private static String column(LobbyActivity lobby, int row, String column) {
		return (String) ((Map<?, ?>) rooms(lobby).getItemAtPosition(row)).get(column);
	}

	protected static String state(LobbyActivity lobby, int no) {
		return column(lobby, row(lobby, no), "state");
	}

	/** The first room the lobby lists as empty. */
	protected static int freeRoom(LobbyActivity lobby) {
		for (int i = 0; i < rooms(lobby).getCount(); i++) {
			if (lobby.getString(R.string.btnEnterMake).equals(column(lobby, i, "state"))) return Integer.parseInt(column(lobby, i, "no").trim());
		}
		throw new AssertionError("no empty room");
	}

	protected void tapRoom(LobbyActivity lobby, int no) {
		int row = row(lobby, no);
		rooms(lobby).performItemClick(null, row, row);
		idle(0);
	}

	/** Taps the room in the lobby and opens the make-room screen it starts. */
	protected MakeRoomActivity makeRoom(LobbyActivity lobby, int no) {
		tapRoom(lobby, no);
		return follow(lobby, MakeRoomActivity.class);
	}

	/** Logs a new account in and joins the given room from its lobby. */
	protected RoomActivity join(int no) throws IOException {
		LobbyActivity lobby = lobby();
		tapRoom(lobby, no);
		return room(lobby);
	}

	/** Opens the room screen that the given one starts, once it lists the app's player. */
	protected RoomActivity room(Activity from) {
		waitFor("the room screen", () -> shadowOf(from).peekNextStartedActivity() != null);
		RoomActivity room = follow(from, RoomActivity.class);
		waitFor("the room info", () -> player(room, me) != null);
		return room;
	}

	/** The room screen's row of the named player, or null. */
	protected static View player(RoomActivity room, String name) {
		ViewGroup list = room.findViewById(R.id.listRoomUser);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (name.equals(text(list.getChildAt(i), R.id.txtName))) return list.getChildAt(i);
		}
		return null;
	}

	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	protected static boolean toasted(String text) {
		return ShadowToast.showedCustomToast(text, R.id.txtToast);
	}

	@After
	public void logOut() throws IOException {
		if (account == 0) return;
		try (OtherPlayer p = new OtherPlayer()) {
			p.request((short) 3, account, (byte) 0);
		}
	}

	/** Another player under a new name, logged in (not in the lobby); logs out when closed. */
	public static class Player extends OtherPlayer {
		public final String name = newAccount();
		public final int id;

		public Player() throws IOException {
			DataInputStream in = request((short) 39, name, "pass1", Global.VERSION);
			in.readByte();
			id = in.readInt();
		}

		/** Makes a room of the given size (any rank, 3 minutes) in the first free slot and enters it. */
		public short make(int member) throws IOException {
			for (short no = 1; no <= 10; no++) {
				if (request((short) 8, id, no, (byte) member, 0, 0, (byte) 3).readByte() == 1) {
					request((short) 10, id, no, (byte) 0);
					return no;
				}
			}
			throw new AssertionError("no empty room");
		}

		@Override
		public void close() {
			try {
				request((short) 3, id, (byte) 0);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			} finally {
				super.close();
			}
		}
	}
}
