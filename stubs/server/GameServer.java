// Stand-in for the game's server: accounts, lobby, rooms and matches kept in memory, spoken over
// UDP 46493 (requests) and 46494 (pushes) as the client's MsgMaker and MsgReader write and read
// it, and the status page over HTTP on port 8080. Run: java stubs/server/GameServer.java <bindAddress> <statusFile>
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import static java.nio.charset.StandardCharsets.UTF_8;

public class GameServer {
	// Error codes in replies; code N shows the client's R.string.errN:
	// 1 unknown name, 2 wrong password, 3 old version, 4 room full, 5 no such room,
	// 6 room already made, 7 game in progress, 8 rank outside the level range,
	// 9 already logged in, 10 not logged in, 11 busy, 12 unknown error.
	static final int E_NAME = 1, E_PASS = 2, E_VERSION = 3, E_FULL = 4, E_NO_ROOM = 5, E_MADE = 6,
		E_PLAYING = 7, E_RANK = 8, E_LOGGED_IN = 9, E_NOT_LOGGED_IN = 10, E_BUSY = 11, E_UNKNOWN = 12;
	static final int PORT = 46493, PUSH_PORT = 46494, VERSION = 2, ROOMS = 10, MAX_MEMBER = 4;

	static class Account { String name, pass; int id, rank = 1000; }
	/** A logged-in user: in the lobby (room 0), a room's player, or a room's watcher. */
	static class User { Account a; InetAddress ip; int room, pos, type; boolean lobby, watch, watchOk, ready, fought; }
	/** One player's count in the current match; out = left before the end. */
	static class Stat { Account a; int hit, dam; boolean out; Stat(Account a) { this.a = a; } }
	static class Room {
		int no, member, min, max, time, maker, gen;
		User host;
		boolean playing, fighting;
		List<User> players = new ArrayList<>();
		Map<Integer, Stat> stats = new LinkedHashMap<>();
		Set<Long> seen = new HashSet<>();
		Room(int no) { this.no = no; }
	}

	/** Big-endian message in the layout the client's MsgReader reads. */
	static class Msg {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		Msg(int cmd) { s(cmd); }
		Msg n(int bytes, long v) { for (int k = bytes - 1; k >= 0; k--) out.write((int) (v >> 8 * k)); return this; }
		Msg b(int v) { return n(1, v); }
		Msg s(int v) { return n(2, v); }
		Msg i(int v) { return n(4, v); }
		Msg raw(byte[] d) { out.write(d, 0, d.length); return this; }
		Msg str(String t) { byte[] d = t.getBytes(UTF_8); return s(d.length).raw(d); }
	}

	static final Map<String, Account> accounts = new HashMap<>();
	static final Map<Integer, User> users = new LinkedHashMap<>();
	static final Room[] rooms = new Room[ROOMS + 1];
	static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
	static DatagramSocket sock, pushSock;
	static int nextId = 1;
	static String note;

	public static void main(String[] args) throws IOException {
		InetAddress bind = InetAddress.getByName(args[0]);
		Path status = Paths.get(args[1]);
		for (int n = 1; n <= ROOMS; n++) rooms[n] = new Room(n);
		sock = new DatagramSocket(new InetSocketAddress(bind, PORT));
		pushSock = new DatagramSocket(new InetSocketAddress(bind, PUSH_PORT));
		Thread drain = new Thread(() -> { // acks and keep-alives sent to 46494 are not used
			DatagramPacket q = new DatagramPacket(new byte[256], 256);
			while (true) try { pushSock.receive(q); } catch (IOException e) { }
		});
		drain.setDaemon(true);
		drain.start();
		HttpServer http = HttpServer.create(new InetSocketAddress(bind, 8080), 0);
		http.createContext("/status.txt", ex -> { // re-read on every request, sent as Shift_JIS
			byte[] body = null;
			try { body = Files.readString(status, UTF_8).strip().getBytes("Shift_JIS"); } catch (IOException e) { }
			ex.getResponseHeaders().set("Content-Type", "text/plain; charset=Shift_JIS");
			ex.sendResponseHeaders(body == null ? 404 : 200, body == null || body.length == 0 ? -1 : body.length);
			if (body != null) ex.getResponseBody().write(body);
			ex.close();
		});
		http.start();
		System.out.println("game server on " + bind + ", UDP " + PORT + "/" + PUSH_PORT + ", http 8080/status.txt");
		byte[] buf = new byte[2048];
		while (true) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			sock.receive(p);
			handle(p);
		}
	}

	static synchronized void handle(DatagramPacket p) {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(p.getData(), 0, p.getLength()));
		int cmd = -1, id = 0;
		Msg r = null;
		note = "";
		try {
			cmd = in.readShort();
			if (cmd == 0) return; // a client's result for one of our messages: nothing to answer
			if (cmd != 1 && cmd != 2 && cmd != 39) id = in.readInt();
			User u = users.get(id);
			if (u != null) u.ip = p.getAddress();
			r = answer(cmd, in, u, p.getAddress());
		} catch (IOException e) {
			note = " bad request: " + e;
		}
		if (r != null) send(sock, r, p.getSocketAddress());
		if (cmd != 18 && cmd != 19 && cmd != 41) // the match's streams are not logged
			System.out.println(p.getSocketAddress() + " cmd " + cmd + " id " + id
				+ (r == null ? " (no reply)" : " -> " + r.out.toByteArray()[1] + " " + r.out.size() + "B") + note);
	}

	static Msg answer(int cmd, DataInputStream in, User u, InetAddress ip) throws IOException {
		Room r = u != null && u.room > 0 ? rooms[u.room] : null;
		boolean player = r != null && !u.watch;
		switch (cmd) {
		case 1: { // Entry: name, pass
			String name = str(in), pass = str(in);
			if (accounts.containsKey(name) || name.isEmpty() || name.length() > 10) { // client allows 4..10
				note = " name refused";
				return new Msg(1).b(0).i(0);
			}
			Account a = new Account();
			a.name = name;
			a.pass = pass;
			a.id = nextId++;
			accounts.put(name, a);
			return new Msg(1).b(1).i(a.id);
		}
		case 2: case 39: { // Login (old, no version) and Login2: name, pass, int version
			Account a = accounts.get(str(in));
			String pass = str(in);
			int version = cmd == 39 ? in.readInt() : 0;
			User old = a == null ? null : users.get(a.id);
			int err = a == null ? E_NAME : !a.pass.equals(pass) ? E_PASS : version != VERSION ? E_VERSION
				: old != null && !old.ip.equals(ip) ? E_LOGGED_IN : 0;
			if (err != 0) return fail(new Msg(2).b(0).i(0).i(0), err);
			if (old != null) logout(old); // the same device logs in again: its old session ends
			User n = new User();
			n.a = a;
			n.ip = ip;
			users.put(a.id, n);
			return new Msg(2).b(1).i(a.id).i(a.rank).s(0);
		}
		case 4: // LobbyIn
			if (u == null) return new Msg(4).b(0);
			u.lobby = true;
			toLobby(user(new Msg(6), u), u);
			return new Msg(4).b(1);
		case 24: { // LobbyInfo: every user, then every room slot
			Msg m = new Msg(24).i(users.size());
			for (User v : users.values()) user(m, v);
			m.i(ROOMS);
			for (int n = 1; n <= ROOMS; n++) room(m, rooms[n]);
			return m;
		}
		case 3: // Logout
			if (u != null) logout(u);
			return new Msg(3);
		case 8: { // MakeRoom: short room, byte member, int min, int max, byte time
			int no = in.readShort(), member = in.readByte(), min = in.readInt(), max = in.readInt(), time = in.readByte();
			int err = u == null ? E_NOT_LOGGED_IN : no < 1 || no > ROOMS ? E_NO_ROOM : busy(u) ? E_BUSY
				: rooms[no].member > 0 ? E_MADE : member < 1 || member > MAX_MEMBER || time < 1 ? E_UNKNOWN : 0;
			if (err != 0) return fail(new Msg(8).b(0), err);
			unreserve(u);
			Room t = rooms[no];
			t.member = member;
			t.min = min;
			t.max = max;
			t.time = time;
			t.maker = u.a.id; // held for the maker until someone enters
			return new Msg(8).b(1).s(0);
		}
		case 10: { // RoomIn: short room, byte model
			int no = in.readShort(), type = in.readByte();
			Room t = no >= 1 && no <= ROOMS ? rooms[no] : null;
			if (player && r == t) return roomIn(u, t); // a repeated request
			int err = u == null ? E_NOT_LOGGED_IN : t == null || t.member == 0 ? E_NO_ROOM : busy(u) ? E_BUSY
				: t.playing ? E_PLAYING : t.players.size() >= t.member ? E_FULL
				: (t.min != 0 || t.max != 0) && (u.a.rank < t.min || u.a.rank > t.max) ? E_RANK : 0;
			if (err != 0) return fail(new Msg(10).s(0).b(0).i(0).i(0).b(0).b(0).b(0), err);
			leave(u);
			u.room = no;
			u.type = type;
			for (u.pos = 0; seatTaken(t, u.pos); u.pos++);
			t.players.add(u);
			if (t.host == null) t.host = u;
			t.maker = 0;
			toRoom(t, seat(new Msg(12), u), u, false);
			toLobby(user(new Msg(6), u), null);
			toLobby(room(new Msg(9), t), null);
			return roomIn(u, t);
		}
		case 25: { // RoomInfo
			if (!player) return new Msg(11); // not in a room (kicked, left): the room screen closes
			Msg m = new Msg(25).i(u.a.id).i(u.a.rank).b(r.players.size());
			for (User v : r.players) seat(m, v);
			return r.host == null ? m.b(0) : m.b(1).i(r.host.a.id);
		}
		case 14: { // ReadyGame: byte onoff
			int on = in.readByte() != 0 ? 1 : 0;
			if (!player) return new Msg(11);
			u.ready = on == 1;
			Msg m = new Msg(14).i(u.a.id).b(on);
			toRoom(r, m, u, false);
			return m;
		}
		case 15: { // StartGame, by the host once all are ready
			boolean ok = player && r.host == u && !r.playing && r.players.stream().allMatch(v -> v.ready);
			if (ok) {
				r.playing = true;
				r.stats.clear();
				r.seen.clear();
				for (User v : r.players) {
					v.fought = false;
					r.stats.put(v.a.id, new Stat(v.a));
				}
				toRoom(r, new Msg(15), null, false);
				toLobby(room(new Msg(9), r), null);
			}
			return ack(15, ok);
		}
		case 11: // RoomOut, from the room screen or a match; a watcher leaves too
			if (u != null) leave(u);
			return new Msg(11);
		case 27: { // Kick, by the host: int id
			User k = users.get(in.readInt());
			boolean ok = player && r.host == u && k != null && k != u && k.room == u.room && !k.watch;
			if (ok) {
				toRoom(r, new Msg(27).i(k.a.id), null, false);
				push(k, new Msg(11));
				leave(k);
			}
			return ack(27, ok);
		}
		case 16: // ReadyFight: the fight starts once every player sent it
			if (player && r.playing) {
				u.fought = true;
				if (r.fighting) push(u, new Msg(17));
				else startFight(r);
			}
			return ack(16, player && r.playing);
		case 22: // EndGame: a solo player ends the match
			boolean solo = player && r.playing && r.players.size() == 1;
			if (solo) endMatch(r);
			return ack(22, solo);
		case 18: // position: 7 floats, passed on with the model
			if (player && r.playing) toRoom(r, new Msg(18).i(u.a.id).raw(bytes(in, 28)).b(u.type), u, true);
			return null;
		case 19: // shot: 6 floats
			if (player && r.playing) toRoom(r, new Msg(19).i(u.a.id).raw(bytes(in, 24)), u, true);
			return null;
		case 20: case 21: { // hit / bomb: int series, int shooter; sent three times each
			int series = in.readInt(), shooter = in.readInt();
			if (!player || !r.playing) return null;
			if (r.seen.add((long) u.a.id << 32 | series & 0xffffffffL)) {
				Stat d = r.stats.get(u.a.id), h = r.stats.get(shooter);
				if (d != null) d.dam++;
				if (h != null && h != d) h.hit++;
			}
			if (cmd == 21) toRoom(r, new Msg(21).i(u.a.id).i(relayed(u, series)), u, true);
			return null;
		}
		case 41: // balloon: int id, int life, 11 floats
			if (player && r.playing) toRoom(r, new Msg(41).raw(bytes(in, 52)), u, true);
			return null;
		case 42: { // balloon burst: int series, int balloon
			int series = in.readInt(), balloon = in.readInt();
			if (player && r.playing) toRoom(r, new Msg(42).i(balloon).i(relayed(u, series)), u, true);
			return null;
		}
		case 37: { // StartWatch: short room
			int no = in.readShort();
			Room t = no >= 1 && no <= ROOMS ? rooms[no] : null;
			int err = u == null ? E_NOT_LOGGED_IN : t == null || t.players.isEmpty() ? E_NO_ROOM : busy(u) ? E_BUSY : 0;
			if (err != 0) return fail(new Msg(37).s(0), err);
			leave(u);
			u.room = no;
			u.watch = true;
			toLobby(user(new Msg(6), u), null);
			return new Msg(37).s(no).s(0);
		}
		case 40: // StartWatchOk: the room's play pushes come from now on
			if (u != null && u.watch) u.watchOk = true;
			return ack(40, u != null && u.watch);
		case 38: // EndWatch
			if (u != null && u.watch) leave(u);
			return new Msg(38);
		case 32: // SuspendConnect: no reply wanted
			return null;
		default: // 30 CheckConnect, 33 ResumeConnect; anything else is unknown
			return ack(cmd, (cmd == 30 || cmd == 33) && u != null);
		}
	}

	static Msg roomIn(User u, Room t) {
		return new Msg(10).s(t.no).b(t.member).i(t.min).i(t.max).b(t.time).b(u.pos).b(t.host == u ? 1 : 0).s(0);
	}

	/** Generic ack: [0][short cmd][byte ok]. */
	static Msg ack(int cmd, boolean ok) {
		return new Msg(0).s(cmd).b(ok ? 1 : 0);
	}

	static Msg fail(Msg m, int err) {
		note = " err " + err;
		return m.s(err);
	}

	static boolean busy(User u) {
		return u.room > 0 && !u.watch && rooms[u.room].playing;
	}

	static boolean seatTaken(Room t, int pos) {
		return t.players.stream().anyMatch(v -> v.pos == pos);
	}

	/** Lobby user fields (24, 6): int id, str name, int rank, short room, byte watch. */
	static Msg user(Msg m, User v) {
		return m.i(v.a.id).str(v.a.name).i(v.a.rank).s(v.room).b(v.watch ? 1 : 0);
	}

	/** Room fields (24, 9): short no, byte count, byte member, int min, int max, byte time, byte playing. */
	static Msg room(Msg m, Room t) {
		return m.s(t.no).b(t.players.size()).b(t.member).i(t.min).i(t.max).b(t.time).b(t.playing ? 1 : 0);
	}

	/** Room player fields (25, 12): byte pos, int id, str name, int rank, byte state, byte type. */
	static Msg seat(Msg m, User v) {
		return m.b(v.pos).i(v.a.id).str(v.a.name).i(v.a.rank).b(v.ready ? 1 : 0).b(v.type);
	}

	/** Takes u out of its room, as player or watcher, and tells the room and the lobby. */
	static void leave(User u) {
		if (u.room == 0) return;
		Room r = rooms[u.room];
		u.room = 0;
		u.ready = false;
		if (u.watch) {
			u.watch = u.watchOk = false;
		} else {
			r.players.remove(u);
			Stat s = r.stats.get(u.a.id);
			if (s != null) s.out = true;
			toRoom(r, new Msg(13).i(u.a.id), null, true);
			if (r.host == u) {
				r.host = r.players.stream().min(Comparator.comparingInt(v -> v.pos)).orElse(null);
				if (r.host != null) toRoom(r, new Msg(23).i(r.host.a.id), null, false);
			}
			if (r.players.isEmpty()) {
				if (r.playing) endMatch(r);
				rooms[r.no] = new Room(r.no);
			} else if (r.playing && !r.fighting) {
				startFight(r); // those left may all be ready now
			}
			toLobby(room(new Msg(9), rooms[r.no]), null);
		}
		toLobby(user(new Msg(6), u), null);
	}

	static void logout(User u) {
		leave(u);
		unreserve(u);
		users.remove(u.a.id);
		toLobby(new Msg(7).i(u.a.id), null);
	}

	/** Frees a room u made but never entered. */
	static void unreserve(User u) {
		for (int n = 1; n <= ROOMS; n++)
			if (rooms[n].maker == u.a.id && rooms[n].players.isEmpty()) rooms[n] = new Room(n);
	}

	static void startFight(Room r) {
		for (User v : r.players) if (!v.fought) return;
		r.fighting = true;
		int gen = r.gen;
		toRoom(r, new Msg(17), null, false);
		timer.schedule(() -> timeUp(r, gen), r.time, TimeUnit.MINUTES);
	}

	static synchronized void timeUp(Room r, int gen) {
		if (r.playing && r.gen == gen) endMatch(r);
	}

	static int score(Stat s) {
		return s.out ? -9999 : Math.max(-9998, Math.min(32767, s.hit * 100 - s.dam * 50));
	}

	/** Standings in rank order to the room; ranks move by placing; players back in the room, not ready. */
	static void endMatch(Room r) {
		List<Stat> l = new ArrayList<>(r.stats.values());
		l.sort(Comparator.comparingInt(s -> -score(s)));
		Msg m = new Msg(22).b(l.size());
		for (int k = 0; k < l.size(); k++) {
			Stat s = l.get(k);
			int change = (l.size() - 1 - 2 * k) * 10; // two players: +10 -10; four: +30 +10 -10 -30
			s.a.rank = Math.max(1, s.a.rank + change);
			m.i(s.a.id).s(change).s(s.hit).s(s.dam).s(score(s));
		}
		r.playing = r.fighting = false;
		r.gen++;
		for (User v : r.players) v.ready = v.fought = false;
		toRoom(r, m, null, true);
		toLobby(room(new Msg(9), r), null);
		for (User v : users.values()) {
			boolean watcher = v.watch && v.watchOk && v.room == r.no;
			if (watcher) { // their result screen goes back to the lobby
				v.room = 0;
				v.watch = v.watchOk = false;
			}
			if (watcher || r.stats.containsKey(v.a.id)) toLobby(user(new Msg(6), v), null);
		}
	}

	/** Pushes to the room's players but except, and to its watchers when asked. */
	static void toRoom(Room r, Msg m, User except, boolean watchers) {
		for (User v : r.players) if (v != except) push(v, m);
		if (watchers) for (User v : users.values()) if (v.watch && v.watchOk && v.room == r.no) push(v, m);
	}

	static void toLobby(Msg m, User except) {
		for (User v : users.values()) if (v.lobby && v.room == 0 && v != except) push(v, m);
	}

	/** Pushes stay under 128 bytes, the client's receive buffer: names are at most 10 bytes. */
	static void push(User v, Msg m) {
		send(pushSock, m, new InetSocketAddress(v.ip, PUSH_PORT));
	}

	static void send(DatagramSocket s, Msg m, SocketAddress to) {
		byte[] d = m.out.toByteArray();
		try {
			s.send(new DatagramPacket(d, d.length, to));
		} catch (IOException e) {
			System.out.println("send to " + to + " failed: " + e);
		}
	}

	/** Each client numbers its series from 0 and the receivers drop numbers already seen from anyone,
	 *  so a series is passed on made unique by its sender. */
	static int relayed(User u, int series) {
		return u.a.id << 16 | series & 0xffff;
	}

	static String str(DataInputStream in) throws IOException {
		return new String(bytes(in, in.readShort()), UTF_8);
	}

	static byte[] bytes(DataInputStream in, int n) throws IOException {
		if (n < 0) throw new IOException("bad length " + n);
		byte[] d = in.readNBytes(n);
		if (d.length < n) throw new EOFException();
		return d;
	}
}
