package com.ralvivio.android.indoorhelifight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Base of the tests that drive the screens against the server stand-in (stubs/server, started by
 * Maven before the tests): opens screens as Android would, waits on the main looper, and plays
 * other players.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class OnlineCase {
	private static int serial = 0;
	private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
	private final List<ActivityController<? extends Activity>> resumed = new ArrayList<>();

	/** A name no other test has registered: 4 to 10 letters and digits. */
	protected static String uniqueName() {
		return "t" + Long.toString(System.currentTimeMillis() % 100000000L, 36) + (serial++ % 10);
	}

	/** Opens a screen up to resumed, after pausing the ones in front as Android would. */
	protected <T extends Activity> T open(Class<T> cls, Intent intent) {
		pauseAll();
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		opened.add(controller);
		resumed.add(controller);
		idle(0);
		return controller.get();
	}

	/** Pauses the screens in front, which frees the app's ports. */
	protected void pauseAll() {
		for (ActivityController<? extends Activity> c : resumed) c.pause();
		resumed.clear();
	}

	/** Opens the screen that the given one started last. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T follow(Activity from, Class<T> cls) {
		Intent intent = null;
		for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) intent = i;
		if (intent == null || !cls.getName().equals(intent.getComponent().getClassName())) {
			fail(from.getClass().getSimpleName() + " did not open " + cls.getSimpleName());
		}
		return open(cls, intent);
	}

	/** Recreates the screen as Android does on rotation, and returns the new one. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T recreate(T screen) {
		for (ActivityController<? extends Activity> c : opened) {
			if (c.get() == screen) {
				c.recreate();
				idle(0);
				return (T) c.get();
			}
		}
		throw new IllegalArgumentException("not open: " + screen);
	}

	/** Closes the front screen and resumes the one below, as Android does when it finishes. */
	protected void back() {
		pauseAll();
		opened.remove(opened.size() - 1).stop().destroy();
		ActivityController<? extends Activity> below = opened.get(opened.size() - 1);
		below.resume();
		resumed.add(below);
		idle(0);
	}

	/** Registers a new name with the password "pass1", as another client, and returns it. */
	protected static String newAccount() throws IOException {
		String name = uniqueName();
		try (OtherPlayer p = new OtherPlayer()) {
			assertEquals(1, p.request((short) 1, name, "pass1").readByte());
		}
		return name;
	}

	/** Opens the login screen, types name and password, ticks "save" as given and logs in. */
	protected LoginActivity login(String name, String pass, boolean savePass) {
		LoginActivity login = open(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
		waitFor("the status page", () -> login.findViewById(R.id.btnLogin).isEnabled());
		((EditText) login.findViewById(R.id.edtName)).setText(name);
		((EditText) login.findViewById(R.id.edtPassword)).setText(pass);
		((CheckBox) login.findViewById(R.id.chkSavePass)).setChecked(savePass);
		login.findViewById(R.id.btnLogin).performClick();
		return login;
	}

	/** Opens the lobby once the login screen has started it, and waits for its lists. */
	protected LobbyActivity toLobby(LoginActivity login) {
		waitFor("the lobby", () -> shadowOf(login).peekNextStartedActivity() != null);
		LobbyActivity lobby = follow(login, LobbyActivity.class);
		waitFor("the lobby info", () -> ((ListView) lobby.findViewById(R.id.listRoom)).getAdapter() != null);
		return lobby;
	}

	/** Runs the main looper until the condition holds, for 20 s at the most. */
	protected void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			sleep(50);
		}
		fail("timed out waiting for " + what);
	}

	/** Runs the main looper for the given time. */
	protected void idle(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			sleep(20);
		} while (System.currentTimeMillis() < end);
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	protected static String latestToast() {
		if (ShadowToast.getLatestToast() == null) return null;
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.txtToast)).getText().toString();
	}

	/** Sends a push to the app's receiver, as the server would. */
	protected static void push(Object... fields) throws IOException {
		try (DatagramSocket socket = new DatagramSocket()) {
			byte[] data = bytes(fields);
			socket.send(new DatagramPacket(data, data.length, new InetSocketAddress("127.0.0.1", Global.PORT_RECV)));
		}
	}

	/** Big-endian fields as the protocol writes them: Byte, Short, Integer, Float, String. */
	protected static byte[] bytes(Object... fields) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buf);
		for (Object f : fields) {
			if (f instanceof Byte) out.writeByte((Byte) f);
			else if (f instanceof Short) out.writeShort((Short) f);
			else if (f instanceof Integer) out.writeInt((Integer) f);
			else if (f instanceof Float) out.writeFloat((Float) f);
			else {
				byte[] s = ((String) f).getBytes();
				out.writeShort(s.length);
				out.write(s);
			}
		}
		return buf.toByteArray();
	}

	/** Another player, talking to the server from its own port (its pushes reach the app). */
	protected static class OtherPlayer implements AutoCloseable {
		private final DatagramSocket socket = new DatagramSocket();

		public OtherPlayer() throws IOException {
			socket.setSoTimeout(5000);
		}

		/** Sends a request and returns its reply, past the command id. */
		public DataInputStream request(Object... fields) throws IOException {
			byte[] data = bytes(fields);
			socket.send(new DatagramPacket(data, data.length,
					new InetSocketAddress(Global.SERVER_ADDRESS, Global.PORT_SEND)));
			DatagramPacket reply = new DatagramPacket(new byte[2048], 2048);
			socket.receive(reply);
			DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(reply.getData(), 0, reply.getLength()));
			in.readShort();
			return in;
		}

		@Override
		public void close() {
			socket.close();
		}
	}

	@After
	public void closeScreens() {
		pauseAll();
		for (ActivityController<? extends Activity> c : opened) c.stop().destroy();
		idle(0);
	}
}
