/*
 * Watches a match as a spectator. A second Player makes a one-member room, readies, starts and
 * sends ReadyFight so that GameServer marks the room as playing. The app then picks that room in
 * watch mode and opens WatchActivity. The test feeds position pushes, holds the left camera arrow,
 * then taps back.
 */
package com.ralvivio.android.playing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;

import com.ralvivio.android.indoorhelifight.LobbyActivity;
import com.ralvivio.android.indoorhelifight.R;
import com.ralvivio.android.indoorhelifight.RoomCase;

import java.io.IOException;

import org.junit.Test;

/**
 * Watching a match (job 11) on the 320x470 surface: the left camera arrow is 96x96 at (70, 316),
 * the back button 62x47 at (282, 56).
 */
public class WatchTest extends RoomCase {
	@Test
	public void watchesAPlayingRoomTurnsTheCameraAndLeaves() throws IOException {
		LobbyActivity lobby = lobby();
		try (Player host = new Player()) {
			int id = host.id;
			short no = host.make(1);
			// 14 sets ready, 15 starts and 16 sends ReadyFight; with the only player ready,
			// GameServer starts both the match and its fight.
			host.request((short) 14, id, (byte) 1);
			host.request((short) 15, id, (byte) 0);
			host.request((short) 16, id);
			waitFor("the room playing", () -> lobby.getString(R.string.btnEnterPlaying).equals(state(lobby, no)));
			lobby.findViewById(R.id.btnWatch).performClick();
			tapRoom(lobby, no);
			waitFor("the watch screen", () -> shadowOf(lobby).peekNextStartedActivity() != null);
			WatchActivity watch = follow(lobby, WatchActivity.class);
			WatchRenderer r = PlayingTest.renderer(watch);
			// frames counts drawn frames in GLThreadShadow, so one frame drawn means the renderer
			// is running.
			waitFor("the field", () -> PlayingTest.gl(watch).frames > 0);

			push((short) 18, id, 2f, 3f, 4f, 1f, 0f, 0f, 0f, (byte) 0);
			waitFor("the player's helicopter", () -> r.findHeli(id) != null);
			// A second 18 with y 6 must move the existing helicopter rather than add another.
			push((short) 18, id, 2f, 6f, 4f, 1f, 0f, 0f, 0f, (byte) 0);
			waitFor("the helicopter to climb", () -> r.findHeli(id).pos._y == 6f);

			float angle = r.camera.getAngleY();
			PlayingTest.touch(watch, MotionEvent.ACTION_DOWN, 70, 316);
			// Holding the arrow keeps the camera turning, and a change of more than 0.05 in the
			// angle counts as a turn.
			waitFor("the camera to turn", () -> Math.abs(r.camera.getAngleY() - angle) > 0.05f);
			PlayingTest.touch(watch, MotionEvent.ACTION_UP, 70, 316);

			PlayingTest.tap(watch, 282, 56);
			waitFor("the watch screen to close", watch::isFinishing);
			assertEquals(3, shadowOf(watch).getResultCode());
			assertNull(PlayingTest.gl(watch).failure);
		}
	}
}
