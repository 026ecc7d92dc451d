/*
 * Plays matches against GameServer on Robolectric, with GLThreadShadow driving the renderers. The
 * helpers make a room from the lobby, press ready and start until the match screen opens, then
 * wait for the renderer to become active or the GL thread to fail. Touches go straight to the
 * activity's onTouchEvent, at the surface coordinates given in the class comment. Private renderer
 * state is read by reflection, and push sends messages with GameServer's command numbers so that a
 * test can act as a rival player.
 */
package com.ralvivio.android.playing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.ralvivio.android.indoorhelifight.BufferedMsgReceiver;
import com.ralvivio.android.indoorhelifight.Global;
import com.ralvivio.android.indoorhelifight.LobbyActivity;
import com.ralvivio.android.indoorhelifight.MakeRoomActivity;
import com.ralvivio.android.indoorhelifight.R;
import com.ralvivio.android.indoorhelifight.ResultActivity;
import com.ralvivio.android.indoorhelifight.RoomActivity;
import com.ralvivio.android.indoorhelifight.RoomCase;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.gl.GLThreadShadow;

/**
 * A match (job 9) on the 320x470 surface: the left pad is 25..158 x 235..368 (centre 91, 301),
 * the zoom buttons 62x47 at x 37, y 28, 79, 131, 183.
 */
public class PlayingTest extends RoomCase {
	/**
	 * Generic in the renderer type, so callers get a MyRenderer or WatchRenderer without a cast;
	 * the wrong type throws ClassCastException at the assignment.
	 */
	static <T extends BaseRenderer> T renderer(Activity screen) {
		return ReflectionHelpers.getField(screen, "renderer");
	}

	static GLThreadShadow gl(Activity screen) {
		// The content view's first child is taken to be the GLSurfaceView, whose shadow exposes
		// frames and failure.
		return Shadow.extract(((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0));
	}

	static void touch(Activity screen, int action, float x, float y) {
		// Uses a down time of 0 and a meta state of 0; only the action and the position vary.
		screen.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
	}

	static void tap(Activity screen, float x, float y) {
		touch(screen, MotionEvent.ACTION_DOWN, x, y);
		touch(screen, MotionEvent.ACTION_UP, x, y);
	}

	/** Makes a room of the checked size from the lobby, as the host. */
	private RoomActivity makeRoom(int member) throws IOException {
		LobbyActivity lobby = lobby();
		MakeRoomActivity make = makeRoom(lobby, freeRoom(lobby));
		((RadioGroup) make.findViewById(R.id.rdoMember)).check(member);
		make.findViewById(R.id.btnMake).performClick();
		return room(make);
	}

	/** Ready and start, until the room opens the match screen. */
	private void pressStart(RoomActivity room) {
		room.findViewById(R.id.btnReady).performClick();
		View start = room.findViewById(R.id.btnStart);
		// Start may show before our own ready reply arrives, so it is clicked repeatedly until an
		// activity has been started.
		waitFor("the match", () -> start.getVisibility() == View.VISIBLE && start.performClick()
				&& shadowOf(room).peekNextStartedActivity() != null);
	}

	/** Ready, start, and the match screen once its fight has begun (17). */
	private PlayingActivity start(RoomActivity room) {
		pressStart(room);
		PlayingActivity play = follow(room, PlayingActivity.class);
		// Also stops waiting if the GL thread threw, so the assertNull below reports that failure
		// instead of a timeout.
		waitFor("the fight", () -> renderer(play).isActive() || gl(play).failure != null);
		assertNull(gl(play).failure);
		return play;
	}

	/** Whether the models (or the objects' models) loaded from their assets. */
	private static boolean loaded(Object... models) {
		for (Object m : models) {
			// An ObjectModel keeps its model in a field named model, and the enable flag is read
			// from that model.
			if (m instanceof ObjectModel) m = ReflectionHelpers.getField(m, "model");
			if (!(Boolean) ReflectionHelpers.getField(m, "enable")) return false;
		}
		return true;
	}

	private static Vector3 nose(MyRenderer r) {
		// The nose is the unit Z axis rotated by our helicopter's quaternion; a dot product under
		// 0.99 with an earlier nose means the helicopter has turned.
		return new Vector3(Vector3.Z_ONE).mul(r.findHeli(Global.player.getId()).quat);
	}

	private static boolean shotBy(BaseRenderer r, int id) {
		// Scans the shot pool for an enabled shot that carries the given player's id.
		return Arrays.stream(r.particleShot.access()).anyMatch(p -> p != null && p.isEnable() && ((ParticleShot) p).getId() == id);
	}

	@Test
	public void soloMatchFliesFiresZoomsAndLeavesToTheResult() throws IOException {
		Option.zoom = 0;
		PlayingActivity play = start(makeRoom(R.id.rdoMember1));
		MyRenderer r = renderer(play);
		assertFalse(r.isLoading());
		assertEquals(1, r.balloon.size());
		// r.balloon is keyed by balloon id, and the solo match's single balloon is under key 1.
		assertTrue(loaded(ReflectionHelpers.getField(r, "tile"), r.findHeli(Global.player.getId()), r.balloon.get(1)));

		Vector3 nose = nose(r);
		// x 140 lies right of the left pad's centre (91) and y 301 is at its centre, so the
		// horizontal lever goes positive.
		touch(play, MotionEvent.ACTION_DOWN, 140, 301);
		assertTrue(r.getLeverLH() > 0);
		waitFor("the helicopter to turn", () -> Vector3.Dot(nose, nose(r)) < 0.99f);
		touch(play, MotionEvent.ACTION_UP, 140, 301);
		assertEquals(0, r.getLeverLH(), 0);
		// paused, the helicopter stays as it flew; a cancelled gesture lets the lever go
		Vector3 turned = nose(r);
		// Paused for 200 ms, the nose must stay within a dot product of 0.999 of where it was.
		r.setPause(true);
		idle(200);
		assertTrue(Vector3.Dot(turned, nose(r)) > 0.999f);
		r.setPause(false);
		touch(play, MotionEvent.ACTION_DOWN, 140, 301);
		assertTrue(r.getLeverLH() > 0);
		touch(play, MotionEvent.ACTION_CANCEL, 140, 301);
		assertEquals(0, r.getLeverLH(), 0);

		// Two taps inside the left pad, at x 100 (pad 25..158), are expected to produce a shot
		// from our helicopter.
		tap(play, 100, 301);
		tap(play, 100, 301);
		waitFor("a shot", () -> shotBy(r, Global.player.getId()));

		// (37, 131) is the top-left corner of the third zoom button, which sets Option.zoom to 2
		// and narrows the camera to MinFov.
		tap(play, 37, 131);
		assertEquals(2, Option.zoom);
		waitFor("the zoom", () -> r.camera.getFOV() == BaseRenderer.MinFov);
		// Clearing zoom and then reloading shows that the choice was saved, not only kept in
		// memory.
		Option.zoom = 0;
		Option.load(play);
		assertEquals(2, Option.zoom);

		// Back opens a confirmation dialog; idling lets the dialog appear before its positive
		// button is clicked.
		play.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle(0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the result", () -> shadowOf(play).peekNextStartedActivity() != null);
		assertTrue(play.isFinishing());
		ResultActivity result = follow(play, ResultActivity.class);
		ViewGroup rows = result.findViewById(R.id.listView);
		// The solo match's result lists a single row, and that row is ours.
		assertEquals(1, rows.getChildCount());
		assertEquals(me, text(rows.getChildAt(0), R.id.txtName));
		assertNull(gl(play).failure);
	}

	@Test
	public void slerpTurnsPartWayAlongTheShorterArc() {
		// Slerps halfway from the identity to a 90 degree turn about Y (cos and sin of pi/4),
		// which should give 45 degrees: cos and sin of pi/8. The negated target is the same
		// rotation, so slerp must take the shorter arc and return the same result.
		float c = (float) Math.cos(Math.PI / 4), s = (float) Math.sin(Math.PI / 4);
		for (float sign : new float[] {1, -1}) {
			Quaternion q = new Quaternion(1, 0, 0, 0).slerp(new Quaternion(sign * c, 0, sign * s, 0), 0.5f);
			assertEquals(Math.cos(Math.PI / 8), q._t, 1e-5);
			assertEquals(Math.sin(Math.PI / 8), q._v._y, 1e-5);
		}
	}

	@Test
	public void receiverWhosePortIsTakenClosesCleanly() throws Exception {
		// This socket holds a free port, which the receiver is then given and cannot bind itself.
		try (DatagramSocket taken = new DatagramSocket()) {
			BufferedMsgReceiver receiver = new BufferedMsgReceiver(taken.getLocalPort());
			AtomicReference<Throwable> thrown = new AtomicReference<>();
			receiver.setUncaughtExceptionHandler((t, e) -> thrown.set(e));
			receiver.open(100);
			receiver.start();
			receiver.close();
			receiver.join(5000);
			// The receiver thread gets up to 5 seconds to end, and no exception may reach its
			// handler.
			assertNull(thrown.get());
		}
	}

	/** Sends 17 to the match screen once its receiver is open, and tells whether one waits there. */
	private static boolean startQueued(BaseRenderer r) {
		// msgrcvr stays null until onSurfaceCreated opens the receiver, so 17 is pushed only after
		// that and can land in its queue.
		Object receiver = ReflectionHelpers.getField(r, "msgrcvr");
		if (receiver == null) return false;
		try {
			push((short) 17);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		// A non-empty _msgStack means that 17 is waiting unread.
		return !((List<?>) ReflectionHelpers.getField(receiver, "_msgStack")).isEmpty();
	}

	@Test
	public void startReadBeforeTheFirstFrameLeavesTheThrottleAtZero() throws IOException {
		RoomActivity room = makeRoom(R.id.rdoMember1);
		pressStart(room);
		PlayingActivity play;
		// Every GL call of the stand-in takes its class's lock: held here, it stops the GL thread at
		// its first call, just after onSurfaceCreated opened the receiver, until 17 waits there.
		synchronized (GLThreadShadow.class) {
			play = follow(room, PlayingActivity.class);
			waitFor("17 before the first frame", () -> startQueued(renderer(play)));
		}
		MyRenderer r = renderer(play);
		// The lock is released by now, so the GL thread runs on and reads the queued 17.
		waitFor("the fight", () -> r.isActive() || gl(play).failure != null);
		float y = r.findHeli(Global.player.getId()).pos._y;
		// With 17 read before the first frame, a second of flight must leave the vertical lever at
		// 0 and the helicopter no higher than before.
		idle(1000);
		assertEquals(0, r.getLeverRV(), 0);
		assertTrue(r.findHeli(Global.player.getId()).pos._y <= y);
		assertNull(gl(play).failure);
	}

	@Test
	public void anotherPlayerFliesShootsAndBlowsUp() throws IOException {
		RoomActivity room = makeRoom(R.id.rdoMember2);
		int rival = 999999;
		// A 12 push seats the rival in the room, with fields in the order GameServer's seat writes
		// them: pos 1, id 999999, name rival, rank 1000, ready 1, type 1.
		push((short) 12, (byte) 1, rival, "rival", 1000, (byte) 1, (byte) 1);
		waitFor("the rival in the room", () -> player(room, "rival") != null);
		PlayingActivity play = start(room);
		MyRenderer r = renderer(play);
		// Flattens the nested helicopter and propeller model arrays and checks that each one
		// loaded.
		assertTrue(loaded(Stream.of(r.mdlHeli, r.prop).flatMap(Arrays::stream).flatMap(Arrays::stream).toArray()));

		// 18 carries the player id, seven floats and a type byte; the second float becomes pos y,
		// which is checked as 3.
		push((short) 18, rival, 2f, 3f, 4f, 1f, 0f, 0f, 0f, (byte) 1);
		waitFor("the rival's helicopter", () -> r.findHeli(rival) != null);
		assertEquals(3f, r.findHeli(rival).pos._y, 0);
		// 19 carries the shooter's id and six floats.
		push((short) 19, rival, 0f, 5f, -20f, 0f, 0f, 0f);
		waitFor("the rival's shot", () -> shotBy(r, rival));
		// 41 carries balloon id 7, life 10 and then eleven floats.
		push((short) 41, 7, 10, 0f, 0f, -20f, 3f, 0f, 3f, -20f, 1f, 0f, 0f, 0f);
		waitFor("the balloon", () -> r.balloon.containsKey(7));
		// 42 bursts balloon 7, and the trailing 1 is the series number.
		push((short) 42, 7, 1);
		waitFor("the balloon to burst", () -> !r.balloon.containsKey(7));
		// 21 with the rival's id and a series number removes the rival's helicopter.
		push((short) 21, rival, 2);
		waitFor("the rival to blow up", () -> r.findHeli(rival) == null);
		assertNull(gl(play).failure);
	}
}
