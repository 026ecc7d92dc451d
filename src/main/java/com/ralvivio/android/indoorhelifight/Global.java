/*
 * Holds app-wide constants and shared mutable state: the send and receive ports, the numeric
 * command ids carried as the leading short of messages, Intent extra keys, the server list, and
 * the current player and user array. getCommandName turns a command id into a readable name by
 * indexing a table laid out in id order. InitUsers builds the user array around the shared player
 * object. Activities read and replace the static fields directly, with no locking.
 */
package com.ralvivio.android.indoorhelifight;

import javax.microedition.khronos.opengles.GL10;

public class Global {
	//	定数
	public static final int VERSION = 2;
	/**
	 * When false, Debug.Log writes nothing.
	 */
	public static final boolean DEVELOP = false;
	/**
	 * Reply handlers acknowledge on PORT_SEND; LoginActivity also sends acks to PORT_RECV.
	 */
	public static final int PORT_SEND = 46493, PORT_RECV = 46494;
	//	制限時間、レーティング区分
	public static final byte TIME_LIMIT[] = {1, 3, 5};
	public static final int RATING_CAP[] = {0, 100, 200};
	//	グローバルオブジェクト
	public static GL10 gl = null;
	/**
	 * player starts as a placeholder user and is replaced by EntryActivity and LoginActivity once
	 * the server gives an id; users stays null until InitUsers runs.
	 */
	public static User users[], player = new User(0, "", 0, 0);
	public static boolean kicked = false;

	public static final String SERVER_LIST[] = {"game-server.example", "203.0.113.10", "203.0.113.20"};
	/**
	 * Defaults to the first SERVER_LIST entry; it is not final, so it can be reassigned at run
	 * time.
	 */
	public static String SERVER_ADDRESS = SERVER_LIST[0];
	
	/**
	 * Keys for Intent extras; for example, LoginActivity passes the id, name and rank to the lobby
	 * under KEY_ID, KEY_NAME and KEY_RANK.
	 */
	public static final String KEY_NAME = "NAME", KEY_RANK = "RANK", KEY_ID = "ID", KEY_POS = "POS",
		KEY_USER_NUM = "USER_NUM", KEY_HOST = "HOST", KEY_MEMBER = "MEMBER", KEY_ROOM_NO = "ROOM_NO",
		KEY_MIN_LEVEL = "MIN_LEVEL", KEY_MAX_LEVEL = "MAX_LEVEL", KEY_TIME = "TIME", KEY_CONNECT = "CONNECT",
		KEY_SUSPEND = "SUSPEND";
	
	
	/**
	 * Command ids run from 0x0000 to 0x002b with no gaps, so each id is also its index in
	 * COMMAND_NAME.
	 */
	public static final short ID_RESULT = 0x0000;
	public static final short ID_ENTRY = 0x0001;
	public static final short ID_LOGIN = 0x0002;
	public static final short ID_LOGOUT = 0x0003;
	public static final short ID_LOBBY_IN = 0x0004;
	public static final short ID_LOBBY_OUT = 0x0005;
	public static final short ID_ADD_LOBBY_USER = 0x0006;
	public static final short ID_REMOVE_LOBBY_USER = 0x0007;
	public static final short ID_MAKE_ROOM = 0x0008;
	public static final short ID_CHANGE_ROOM_STATE = 0x0009;
	public static final short ID_ROOM_IN = 0x000a;
	public static final short ID_ROOM_OUT = 0x000b;
	public static final short ID_ADD_ROOM_USER = 0x000c;
	public static final short ID_REMOVE_ROOM_USER = 0x000d;
	public static final short ID_READY_GAME = 0x000e;
	public static final short ID_START_GAME = 0x000f;
	public static final short ID_READY_FIGHT = 0x0010;
	public static final short ID_START_FIGHT = 0x0011;
	public static final short ID_SET_POSITION = 0x0012;
	public static final short ID_SHOT = 0x0013;
	public static final short ID_HIT = 0x0014;
	public static final short ID_BOMB = 0x0015;
	public static final short ID_END_GAME = 0x0016;
	public static final short ID_SET_HOST = 0x0017;
	public static final short ID_LOBBY_INFO = 0x0018;
	public static final short ID_ROOM_INFO = 0x0019;
	public static final short ID_NOW_SETTING = 0x001a;
	public static final short ID_KICK = 0x001b;
	public static final short ID_LOBBY_INFO_END = 0x001c;
	public static final short ID_ROOM_INFO_END = 0x001d;
	public static final short ID_CHECK_CONNECT = 0x001e;
	public static final short ID_UPDATE_RATE = 0x001f;
	public static final short ID_SUSPEND_CONNECT = 0x0020;
	public static final short ID_RESUME_CONNECT = 0x0021;
	public static final short ID_CONNECT_FAIL = 0x0022;
	public static final short ID_POP_TEXT = 0x0023;
	public static final short ID_SET_TIMER = 0x0024;
	public static final short ID_START_WATCH = 0x0025;
	public static final short ID_END_WATCH = 0x0026;
	public static final short ID_LOGIN2 = 0x0027;
	public static final short ID_START_WATCH_OK = 0x0028;
	public static final short ID_SET_BALLOON = 0x0029;
	public static final short ID_BOMB_BALLOON = 0x002a;
	public static final short ID_CHECK_CONNECT_PLAY = 0x002b;
	
	/**
	 * There are 44 names, one per id in the same order; for example, entry 0x13 (19) is the name
	 * for ID_SHOT.
	 */
	private static final String[] COMMAND_NAME = {
		"Result", "Entry", "Login", "Logout", "LobbyIn",
		"LobbyOut", "AddLobbyUser", "RemoveLobbyUser", "MakeRoom", "ChangeRoomState",
		"RoomIn", "RoomOut", "AddRoomUser", "RemoveRoomUser", "ReadyGame",
		"StartGame", "ReadyFight", "StartFight", "SetPoisition", "Shot",
		"Hit", "Bomb", "EndGame", "SetHost", "LobbyInfo",
		"RoomInfo", "NowSetting", "Kick", "LobbyInfoEnd", "RoomInfoEnd",
		"CheckConnect", "UpdateRate", "SuspendConnect", "ResumeConnect", "ConnectFail",
		"PopText", "SetTimer", "StartWatch", "EndWatch", "Login2",
		"StartWatchOk", "SetBalloon", "BombBalloon", "CheckConnectPlay"
		};
	
	public static String getCommandName(int id){
		// Out-of-range ids, negatives included, give a text carrying the number; for example, 44
		// yields "ErrorCommand : 44".
		return ((id >= 0) && (id < COMMAND_NAME.length)) ?
			COMMAND_NAME[id] : "ErrorCommand : " + String.valueOf(id);
	}

	//	ユーザデータ準備
	public static void InitUsers(int member, int pos){
		// Replaces the whole array. With member 4 and pos 2, slots 0, 1 and 3 get new users, slot
		// 2 gets the shared player object, and each user is told its index. If pos lies outside 0
		// to member-1, the player is not placed at all.
		Global.users = new User[member];
		for (int i=0; i<member; i++){
			if (i == pos)	Global.users[i] = Global.player;
			else			Global.users[i] = new User();
			Global.users[i].setPos(i);
		}
	}

}
