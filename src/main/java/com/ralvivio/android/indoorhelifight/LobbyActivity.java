/*
 * Runs the game lobby screen: it asks the server for a full lobby snapshot, then keeps a user map
 * and a room map current from pushed updates and redraws two lists from them. onReceive parses
 * each message and posts a Runnable to _handler, so the maps, the lists and _state are changed
 * only inside those posted Runnables and the UI callbacks. Logout, room entry and watching are
 * allowed only in state INPUT, and each moves to a WAIT state until the matching reply arrives.
 * Messages on PORT_RECV are server pushes that get a sendResult acknowledgement; messages on any
 * other port are treated as replies.
 */
package com.ralvivio.android.indoorhelifight;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ralvivio.android.playing.Option;
import com.ralvivio.android.playing.SettingMenuActivity;
import com.ralvivio.android.playing.WatchActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class LobbyActivity extends AsyncReceiverActivity {
	/**
	 * Created with the no-argument constructor while the activity is constructed, so posted
	 * Runnables run on that thread's looper, the same thread that runs the UI callbacks below.
	 */
	private Handler _handler = new Handler();

	// ステート
	private STATE _state = STATE.NONE;
	enum STATE {
		INPUT,
		WAIT_LOBBY_INFO,
		WAIT_ROOM_IN,
		END_ROOM_IN,
		WAIT_LOGOUT,
		END_LOGOUT,
		WAIT_WATCH,
		END_WATCH,
		NONE
	};

	// プレイヤー情報
	private String _name;
	private int _rank;
	private int _userId;

	// UI
	private TextView _txtName;
	private TextView _txtRank;
	private ListView _listRoom;
	private ListView _listUser;
	private ImageButton _btnLogout;
	private ImageButton _btnWatch;
	private ImageButton _btnSetting;
	/**
	 * When true, every room row click sends a watch request through toWatch instead of entering,
	 * making or refusing.
	 */
	private boolean _modeWatch;

	// 部屋リスト
	private class ROOM_INFO {
		short	_no;
		byte	_count;
		byte	_member;
		int		_minLevel;
		int		_maxLevel;
		byte	_time;
		byte	_playing;
		
		public ROOM_INFO(short no, byte count, byte member, int minLevel, int maxLevel, byte time, byte playing) {
			_no = no;
			_count = count;
			_member = member;
			_minLevel = minLevel;
			_maxLevel = maxLevel;
			_time = time;
			_playing = playing;
		}
	};
	/**
	 * Keyed by room number widened to int, so a later update for the same room replaces the
	 * earlier entry.
	 */
	private HashMap<Integer,ROOM_INFO> _roomList = new HashMap<Integer,ROOM_INFO>();
	/**
	 * Rebuilt by updateRoomList in the same order as the adapter rows, so the row position clicked
	 * indexes the listener for that room; a null entry makes the click do nothing.
	 */
	private View.OnClickListener[] _roomOnClick;
	
	// ユーザーリスト
	private class USER_INFO {
		String	_name;
		int		_rank;
		short	_room;
		byte	_watch;

		public USER_INFO(String name, int rank, short room, byte watch) {
			_name = name;
			_rank = rank;
			_room = room;
			_watch = watch;
		}
	};
	/**
	 * Keyed by user id, so adding an id already present overwrites that user.
	 */
	private HashMap<Integer,USER_INFO> _userList = new HashMap<Integer,USER_INFO>();

	/** インテントインスタンス生成時の処理 */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.lobby,R.layout.lobby_1,R.layout.lobby_2);
        setAdViewEnable(true);

        // ステートの初期化
        changeState(STATE.WAIT_LOBBY_INFO);

        // 観戦モードの初期化
        _modeWatch = false;

        // オブジェクト取得
		_txtName = (TextView)findViewById(R.id.txtName);
		_txtRank = (TextView)findViewById(R.id.txtRank);
		_listRoom = (ListView)findViewById(R.id.listRoom);
		_listUser = (ListView)findViewById(R.id.listUser);
		_btnLogout = (ImageButton)findViewById(R.id.btnLogout);
		_btnWatch = (ImageButton)findViewById(R.id.btnWatch);
		_btnSetting = (ImageButton)findViewById(R.id.btnSetting);

		// アイテムクリック
		_listRoom.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The position is used directly as the index into the listener array built
				// together with the current adapter.
				if( _roomOnClick[position] != null ) {
					_roomOnClick[position].onClick(v);
				}
			}
		});

        // インテントエクストラの読み込み
    	Bundle extras = this.getIntent().getExtras();
    	// The previous screen supplies name, rank and id; without extras these fields keep their
    	// defaults and the labels stay unchanged.
    	if (extras != null) {
			_name = extras.getString(Global.KEY_NAME);
			_rank = extras.getInt(Global.KEY_RANK);
			_userId = extras.getInt(Global.KEY_ID);
			// The two leading spaces pad the labels; onRestoreInstanceState sets the same labels
			// without that padding.
			_txtName.setText("  "+_name);
			_txtRank.setText("  "+String.valueOf(_rank));
    	}

		// ボタンのイベントリスナーを設定
		_btnLogout.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { logout(); } });
		_btnWatch.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) {
		        // Each press flips the mode, and the icon is swapped to show which mode is now
		        // active.
		        _modeWatch = ! _modeWatch;
		        if( _modeWatch ) {
		        	_btnWatch.setImageResource(R.drawable.btn_watch);
		        } else {
		        	_btnWatch.setImageResource(R.drawable.btn_battle);
		        }
			}
		});
		_btnSetting.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(LobbyActivity.this, SettingMenuActivity.class);
				// Request code 0 is shared with every child screen, so a result of 1 from settings
				// also closes the lobby in onActivityResult.
				startActivityForResult(intent, 0);
			}
		});
    }

    // インスタンスの状態の保存
    @Override
    public void onSaveInstanceState(Bundle bundle){
    	super.onSaveInstanceState(bundle);
		// Saved so that onRestoreInstanceState can repopulate the player fields and labels after
		// the activity is recreated.
		bundle.putString(Global.KEY_NAME, _name);
		bundle.putInt(Global.KEY_RANK, _rank);
		bundle.putInt(Global.KEY_ID, _userId);
    }
    
    // インスタンスの状態の復帰
    @Override
    public void onRestoreInstanceState(Bundle bundle){
    	super.onRestoreInstanceState(bundle);
		_name  = bundle.getString(Global.KEY_NAME);
		_rank   = bundle.getInt(Global.KEY_RANK);
		_userId   = bundle.getInt(Global.KEY_ID);
		_txtName.setText(_name);
		_txtRank.setText(String.valueOf(_rank));
    }

	/** アクティビティ表示時の処理 */
	@Override
	public void onResume() {
		super.onResume();

		// ステートの初期化
        changeState(STATE.WAIT_LOBBY_INFO);

        // ランク表示
        _rank = Global.player.getRank();
        _txtRank.setText(String.valueOf(_rank));

        // 自分のフラグをリセット
        Global.player.setHost(false);

        // 別アクティビティから戻ってきた場合も以前と同じ状態で接続する
    	showDlgConnecting();
		// If resumeConnect returns true, the lobby info request is sent later from onReceive when
		// the ID_RESULT reply for ID_RESUME_CONNECT arrives; otherwise it is requested here.
		if( !resumeConnect() ) {
	       	// ロビー情報取得
	       	MsgMaker msg = new MsgMaker(Global.ID_LOBBY_INFO);
	       	msg.writeByte(0);
	    	sendMessage(msg.getBytes());
		}
	}

	/** キー押下時の処理 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
	    switch(event.getAction()) {
	    case KeyEvent.ACTION_DOWN:
	        switch(event.getKeyCode()) {
	        // Back is consumed and routed to logout, so it closes nothing directly; outside INPUT,
	        // logout returns early and the key has no effect.
	        case KeyEvent.KEYCODE_BACK:
	        	logout();
	        	return true;
	        }
	        break;
	    }
	    return super.dispatchKeyEvent(event);
	}

	/** 受信時の処理 */
	@Override
	public void onReceive(byte[] data, int port) {
		// Every field is read here, before posting, in the order the message lays it out; Java
		// evaluates constructor arguments left to right, so that order matches the layout.
		MsgReader reader = new MsgReader(data);
		short id = 0;
		try {
			id = reader.readShort();
			// PORT_RECV carries server pushes, which are acknowledged inside the Runnables; other
			// ports carry replies to this client's own requests.
			if (port == Global.PORT_RECV) {
				switch (id) {
				case Global.ID_ADD_LOBBY_USER:
					_handler.post(new RunnableAddLobbyUser(port, reader.readInt(), reader.readString(), reader.readInt(), reader.readShort(), reader.readByte()));
					break;
				case Global.ID_REMOVE_LOBBY_USER:
					_handler.post(new RunnableRemoveLobbyUser(reader.readInt()));
					break;
				case Global.ID_CHANGE_ROOM_STATE:
					_handler.post(new RunnableChangeRoomState(port, reader.readShort(), reader.readByte(), reader.readByte(), reader.readInt(), reader.readInt(), reader.readByte(), reader.readByte()));
					break;
				default:
					onDefaultReceive(id,port);
					break;
				}
			} else {
				switch (id) {
				case Global.ID_LOBBY_INFO:
					// The whole message is passed on and parsed again inside RunnableLobbyInfo,
					// which skips the id short itself.
					_handler.post(new RunnableLobbyInfo(port, data));
					break;
				case Global.ID_LOBBY_INFO_END:
					_handler.post(new RunnableLobbyInfoEnd());
					break;
				case Global.ID_ADD_LOBBY_USER:
					_handler.post(new RunnableAddLobbyUser(port, reader.readInt(), reader.readString(), reader.readInt(), reader.readShort(), reader.readByte()));
					break;
				case Global.ID_CHANGE_ROOM_STATE:
					_handler.post(new RunnableChangeRoomState(port, reader.readShort(), reader.readByte(), reader.readByte(), reader.readInt(), reader.readInt(), reader.readByte(), reader.readByte()));
					break;
				case Global.ID_ROOM_IN:
					_handler.post(new RunnableRoomIn(reader.readShort(), reader.readByte(), reader.readInt(), reader.readInt(), reader.readByte(), reader.readByte(), reader.readByte(), reader.readShort()));
					break;
				case Global.ID_START_WATCH:
					_handler.post(new RunnableStartWatch(reader.readShort(), reader.readShort()));
					break;
				case Global.ID_LOGOUT:
					_handler.post(new RunnableLogout());
					break;
				case Global.ID_RESULT:
					// The reader has already consumed the id, so this short is the id of the
					// request being answered; any other id falls through to onDefaultReceive.
					if( reader.readShort() == Global.ID_RESUME_CONNECT ) {
			       		// ロビー情報取得
			       		MsgMaker msg = new MsgMaker(Global.ID_LOBBY_INFO);
			       		msg.writeByte(0);
			    		sendMessage(msg.getBytes());
			    		break;
					}
				default:
					onDefaultReceive(id,port);
					break;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			// A parse failure is reported as a false result for the id; if even the id could not
			// be read, it is reported as 0.
			sendResult(port, id, false);
		}
	}
	
	/** 切断検出時の処理 */
	@Override
	public void onTimeout(int comId) {
		super.onTimeout(comId);

		// エラー
		_handler.post(new RunnableToast(this, R.string.errServerDisconnect2, true));

		// アクティビティ終了
		finish();
	}

	/** 別のアクティビティから戻ったときの処理 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every child screen is started with request code 0, so a result of 1 from any of them
		// closes the lobby as well.
		if( requestCode == 0 && resultCode == 1 ) {
			finish();
		}
	}

	// ステート変更
	private void changeState( STATE val ) {
		Debug.Log("Lobby:changeState "+_state.toString()+" > "+val.toString());
		_state = val;
	}

	// ステートチェック
	private boolean checkState( STATE val ) {
		Debug.Log("Lobby:checkState "+_state.toString()+" == "+val.toString());
		return _state == val ;
	}

    // ロビー情報受信のRUNNABLE
    private class RunnableLobbyInfo implements Runnable {
    	private int _port;
    	private byte[] _data;
    	public RunnableLobbyInfo(int port, byte[] data){
    		_port = port;
    		// Copies the buffer so that later changes to the caller's array cannot alter what is
    		// parsed when run executes.
    		_data = data.clone();
    	}
    	public void run() {
    		MsgReader reader = new MsgReader(_data);
    		try {
    			int i,j;
    			reader.readShort();
    			// Both maps are cleared so that the snapshot replaces the lobby entirely; with a
    			// user count of 2 and a room count of 0, the lists show two users and no rooms.
    			_userList.clear();
    			_roomList.clear();
    			int userNum = reader.readInt();
    			for (i = 0; i < userNum; i++) {
            		addLobbyUser(reader.readInt(), reader.readString(), reader.readInt(), reader.readShort(), reader.readByte());
    			}
    			int roomNum = reader.readInt();
    			for (j = 0; j < roomNum; j++) {
    				changeRoomState(reader.readShort(), reader.readByte(), reader.readByte(), reader.readInt(), reader.readInt(), reader.readByte(), reader.readByte());
    			}
    			updateUserList();
    			updateRoomList();
        		// Moves WAIT_LOBBY_INFO to INPUT and closes the dialog; it does nothing in any
        		// other state.
        		lobbyInfoEnd();
           		sendResult(_port, Global.ID_LOBBY_INFO, true);
    		} catch (IOException e) {
                e.printStackTrace();
        		sendResult(_port, Global.ID_LOBBY_INFO, false);
    		}
    	}
    }

	// ログアウト受信のRUNNABLE
	private class RunnableLogout implements Runnable {
		public RunnableLogout() {
		}
		public void run() {
			// The acknowledgement is sent in every state, but the screen closes only when this
			// client requested the logout.
			sendResult(Global.PORT_SEND, Global.ID_LOGOUT, true);
			synchronized (_state) {
				if( checkState(STATE.WAIT_LOGOUT) ) {
					changeState(STATE.END_LOGOUT);
				} else {
					return;
				}
			}
			dismissDlgConnecting();
			finish();
		}
	}

	// ログアウト処理
	private void logout() {
		// Only INPUT may start a logout, so a second press while waiting is ignored.
		synchronized (_state) {
			if( checkState(STATE.INPUT) ) {
				changeState(STATE.WAIT_LOGOUT);
			} else {
				return;
			}
		}
		showDlgConnecting();
		MsgMaker msg = new MsgMaker(Global.ID_LOGOUT);
		msg.writeByte(0);
    	sendMessage(msg.getBytes());
	}

	// ルームステートチェンジ時のRUNNABLE
	public class RunnableChangeRoomState implements Runnable {
		private int _port;
		private short _no;
		private byte _count;
		private byte _member;
		private int _minLevel;
		private int _maxLevel;
		private byte _time;
		private byte _playing;
		public RunnableChangeRoomState(int port, short no, byte count, byte member, int minLevel, int maxLevel, byte time, byte playing) {
			_port = port;
			_no = no;
			_count = count;
			_member = member;
			_minLevel = minLevel;
			_maxLevel = maxLevel;
			_time = time;
			_playing = playing;
		}
		public void run() {
			if(_port == Global.PORT_RECV) {
				if (checkState(STATE.WAIT_LOBBY_INFO)) {
					Debug.Log(String.format("ロビー情報取得中 ChangeRoomState No:%d (port:%d)", _no, _port));
					sendResult(_port, Global.ID_CHANGE_ROOM_STATE, false);
					return;
				}
				sendResult(_port, Global.ID_CHANGE_ROOM_STATE, true);
			}
			Debug.Log(String.format("ChangeRoomState No:%d (port:%d)", _no, _port));
			changeRoomState(_no, _count, _member, _minLevel, _maxLevel, _time, _playing);
			updateRoomList();
			// When the update arrived as a reply rather than a push, the room number is sent back
			// under the same message id after it has been applied.
			if( _port == Global.PORT_SEND ) {
				MsgMaker msg = new MsgMaker(Global.ID_CHANGE_ROOM_STATE);
				msg.writeShort(_no);
				sendMessage(msg.getBytes());
			}
		}
	}

	// ルームステート更新
	private void changeRoomState(short no, byte count, byte member, int minLevel, int maxLevel, byte time, byte playing) {
		Debug.Log(String.format("ChangeRoomState No:%d Member:%d/%d Level:%d-%d Time:%d Playing:%d",no,count,member,minLevel,maxLevel,time,playing));
		// put inserts a new room or replaces an existing one under the same number.
		_roomList.put((int) no, new ROOM_INFO(no, count, member, minLevel, maxLevel, time, playing));
	}

	// ユーザーステート更新
	private void addLobbyUser(int id, String name, int rank, short room, byte watch) {
		Debug.Log(String.format("AddLobbyUser %d:%s %d %d",id,name,rank,room));
		_userList.put(id, new USER_INFO(name, rank, room, watch));
	}

	// ロビー情報取得終了のRUNNABLE
	public class RunnableLobbyInfoEnd implements Runnable {
		public void run() {
			// Acknowledges the end marker before leaving WAIT_LOBBY_INFO.
			sendResult(Global.PORT_SEND, Global.ID_LOBBY_INFO_END, true);
			lobbyInfoEnd();
		}
	}

	// ユーザーステート更新終了
	private void lobbyInfoEnd() {
		synchronized (_state) {
			// A duplicate end message finds the state already at INPUT and returns without
			// touching the dialog.
			if( checkState(STATE.WAIT_LOBBY_INFO) ) {
				changeState(STATE.INPUT);
			} else {
				return;
			}
		}
		dismissDlgConnecting();
	}

	// ユーザーステート解除のRUNNABLE
	public class RunnableRemoveLobbyUser implements Runnable {
		private int _id;
		public RunnableRemoveLobbyUser(int id) {
			_id = id;
		}
		public void run() {
			// Unlike add and room updates, removal is acknowledged and applied even while the
			// snapshot is awaited; removing an id that is not present leaves the map unchanged.
			sendResult(Global.PORT_RECV, Global.ID_REMOVE_LOBBY_USER, true);
			_userList.remove(_id);
			updateUserList();
		}
	}

	// ユーザーステート更新のRUNNABLE
	public class RunnableAddLobbyUser implements Runnable {
		private int _port;
		private int _id;
		private String _name;
		private int _rank;
		private short _room;
		private byte _watch;
		public RunnableAddLobbyUser(int port, int id, String name, int rank, short room, byte watch) {
			_port = port;
			_id = id;
			_name = name;
			_rank = rank;
			_room = room;
			_watch = watch;
		}
		public void run() {
			// Same gate as room updates: pushes that arrive before the snapshot is finished are
			// refused and not applied.
			if (_port == Global.PORT_RECV) {
				if (checkState(STATE.WAIT_LOBBY_INFO)) {
					Debug.Log(String.format("ロビー情報取得中 %d:%s %d %d %d",_id,_name,_rank,_room,_watch));
					sendResult(_port, Global.ID_ADD_LOBBY_USER, false);
					return;
				}
				sendResult(_port, Global.ID_ADD_LOBBY_USER, true);
			}
			addLobbyUser(_id, _name, _rank, _room, _watch);
			updateUserList();
			// When the update arrived as a reply, the user id is sent back under
			// ID_ADD_LOBBY_USER.
			if( _port == Global.PORT_SEND ) {
				MsgMaker msg = new MsgMaker(Global.ID_ADD_LOBBY_USER);
				msg.writeInt(_id);
				sendMessage(msg.getBytes());
			}
		}
	}

	// 部屋リスト更新
	private void updateRoomList() {
		// Sized to the map, and i advances once per entry, so listener i always belongs to row i
		// of the adapter built below.
		_roomOnClick = new View.OnClickListener[_roomList.size()];
		int i = 0;
		ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
		ROOM_INFO roomInfo;
		Set<Integer> keys = _roomList.keySet();
		Iterator<Integer> it = keys.iterator();
		while(it.hasNext()) {
			roomInfo = _roomList.get(it.next());
			HashMap<String, String> map = new HashMap<String, String>();
			// Two-digit padding, so room 7 is shown as "07  ".
			map.put("no", String.format("%02d  ", roomInfo._no));
			// An empty room shows only the make option, and clicking it opens room creation.
			if( roomInfo._count == 0 ) {
				map.put("time", "");
				map.put("member", "");
				map.put("level", "");
				map.put("state", getString(R.string.btnEnterMake) );
				_roomOnClick[i] = new OnClickBtnMake(roomInfo._no);
			} else {
				map.put("time", String.format("  %d  ", roomInfo._time));
				map.put("member", String.format("  %d / %d  ", roomInfo._count, roomInfo._member));
				// A level range of 0 to 0 is shown with the spnLevel1 string instead of "0 - 0".
				if( roomInfo._minLevel == 0 && roomInfo._maxLevel == 0 ) {
		            map.put("level", getString(R.string.spnLevel1) );
				} else {
					map.put("level", String.format("  %d - %d  ", roomInfo._minLevel, roomInfo._maxLevel));
				}
				_roomOnClick[i] = null;
				// Playing is tested before full, so a room with count 4, member 4 and playing 1 is
				// shown as playing.
				if( roomInfo._playing == 1) {
					map.put("state", getString(R.string.btnEnterPlaying));
					_roomOnClick[i] = new OnClickBtnPlaying(roomInfo._no);
				} else if (roomInfo._count == roomInfo._member) {
					map.put("state", getString(R.string.btnEnterFull));
					_roomOnClick[i] = new OnClickBtnFull(roomInfo._no);
				} else {
					map.put("state", getString(R.string.btnEnterEnter));
					_roomOnClick[i] = new OnClickBtnEnter(roomInfo._no);
				}
			}
			data.add(map);
			i++;
		}
		SimpleAdapter sa = new SimpleAdapter(this, data, R.layout.lobbyroom,
				new String[] { "no", "time", "member", "level", "state" },
				new int[] { R.id.txtNo, R.id.txtTime, R.id.txtMember, R.id.txtLevel, R.id.txtState });
		_listRoom.setAdapter(sa);
	}

	// ユーザーリスト更新
	private void updateUserList() {
		ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
		USER_INFO userInfo;
		Set<Integer> keys = _userList.keySet();
		Iterator<Integer> it = keys.iterator();
		while(it.hasNext()) {
			userInfo = _userList.get(it.next());
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("name",  "  " + userInfo._name);
			// Watching takes precedence over the room number, and a non-zero room 3 is shown as
			// "No.03".
			if( userInfo._watch == 1 ) {
				map.put("room", getString(R.string.txtWatch));
			} else if( userInfo._room == 0 ) {
				map.put("room", getString(R.string.txtLobby));
			} else {
				map.put("room", String.format("No.%02d", userInfo._room));
			}
			map.put("rank", String.valueOf(userInfo._rank));
			data.add(map);
		}
		SimpleAdapter sa = new SimpleAdapter(this, data, R.layout.lobbyuser,
				new String[] { "name", "room", "rank" }, new int[] { 
						R.id.txtName, R.id.txtRoom, R.id.txtRank });
		_listUser.setAdapter(sa);
	}

	// 満員ボタンクリック処理
	private class OnClickBtnFull implements View.OnClickListener {
		private int _roomNo;
		public OnClickBtnFull(int roomNo) {
			_roomNo = roomNo;
		}
		@Override
		public void onClick(View v) {
			// In battle mode a full room cannot be entered, so only a toast is shown.
			if ( _modeWatch ){
				toWatch(_roomNo);
			} else {
				_handler.post(new RunnableToast(LobbyActivity.this, R.string.err4, true));
			}
		}
	}

	// プレイ中ボタンクリック処理
	private class OnClickBtnPlaying implements View.OnClickListener {
		private int _roomNo;
		public OnClickBtnPlaying(int roomNo) {
			_roomNo = roomNo;
		}
		@Override
		public void onClick(View v) {
			// In battle mode a room whose game is in progress cannot be joined, so only a toast is
			// shown.
			if ( _modeWatch ){
				toWatch(_roomNo);
			} else {
				_handler.post(new RunnableToast(LobbyActivity.this, R.string.err7, true));
			}
		}
	}

	// ルーム入室ボタンクリック処理
	private class OnClickBtnEnter implements View.OnClickListener {
		private int _roomNo;
		public OnClickBtnEnter(int roomNo) {
			_roomNo = roomNo;
		}
		@Override
		public void onClick(View v) {
			if ( _modeWatch ){
				toWatch(_roomNo);
			} else {
				// Only INPUT may send an entry request; the reply is handled by RunnableRoomIn
				// while the state is WAIT_ROOM_IN.
				synchronized (_state) {
					if( checkState(STATE.INPUT) ) {
						changeState(STATE.WAIT_ROOM_IN);
					} else {
						return;
					}
				}
				showDlgConnecting();
				MsgMaker msg = new MsgMaker(Global.ID_ROOM_IN);
				msg.writeShort(_roomNo);
				// The entry request carries the room number followed by the model byte taken from
				// Option.
				msg.writeByte(Option.model);
				sendMessage(msg.getBytes());
			}
		}
	}

	// 部屋作成ボタンクリック処理
	private class OnClickBtnMake implements View.OnClickListener {
		private short _roomNo;
		public OnClickBtnMake(short roomNo) {
			_roomNo = roomNo;
		}
		@Override
		public void onClick(View v) {
			if ( _modeWatch ){
				toWatch(_roomNo);
			} else {
				// 部屋設定画面へ遷移
				Intent intent = new Intent(LobbyActivity.this, MakeRoomActivity.class);
				// The room number is handed to MakeRoomActivity; any result of 1 from it closes
				// the lobby through onActivityResult.
				intent.putExtra(Global.KEY_ROOM_NO, _roomNo);
				startActivityForResult(intent, 0);
			}
		}
	}

	// ルーム入室のRUNNABLE
	public class RunnableRoomIn implements Runnable {
		private short _roomNo;
		private byte _member;
		private int _minLevel;
		private int _maxLevel;
		private byte _time;
		private byte _pos;
		private boolean _host;
		private short _err;
		
		public RunnableRoomIn(short roomNo, byte member, int minLevel, int maxLevel, byte time, byte pos, byte host, short err) {
			_roomNo = roomNo;
			_member = member;
			_minLevel = minLevel;
			_maxLevel = maxLevel;
			_time = time;
			_pos = pos;
			_host = ( host != 0 );
			_err = err;
		}
		public void run() {
			sendResult(Global.PORT_SEND, Global.ID_ROOM_IN, true);
			Debug.Log(String.format("RoomIn No:%d Mem:%d Lv:%d-%d Time:%d Pos:%d Host:%s Err:%d",_roomNo,_member,_minLevel,_maxLevel,_time,_pos,_host?"T":"F",_err));
			// The reply is always acknowledged but acted on only while an entry is pending.
			if (checkState(STATE.WAIT_ROOM_IN)) {
				dismissDlgConnecting();
				if (_roomNo != 0) {
					// ルームへ進む
					Intent intent = new Intent(LobbyActivity.this, RoomActivity.class);
					intent.putExtra(Global.KEY_ROOM_NO, _roomNo);
					intent.putExtra(Global.KEY_MEMBER, _member);
					intent.putExtra(Global.KEY_MIN_LEVEL, _minLevel);
					intent.putExtra(Global.KEY_MAX_LEVEL, _maxLevel);
					intent.putExtra(Global.KEY_TIME, _time);
					intent.putExtra(Global.KEY_POS, _pos);
					intent.putExtra(Global.KEY_HOST, _host);
					startActivityForResult(intent, 0);
					Global.kicked = false;
					// END_ROOM_IN blocks further actions until onResume resets the state when this
					// screen comes back.
					changeState(STATE.END_ROOM_IN);
				} else {
					// エラー処理
					_handler.post(new RunnableToast(LobbyActivity.this, getErrorText(_err), true));
					// After a failed entry the state returns to INPUT, so the user can choose
					// again.
					changeState(STATE.INPUT);
				}
			}
		}
	}

	// ルーム観戦のRUNNABLE
	public class RunnableStartWatch implements Runnable {
		private short _roomNo;
		private short _err;
		
		public RunnableStartWatch(short roomNo, short err) {
			_roomNo = roomNo;
			_err = err;
		}
		public void run() {
			sendResult(Global.PORT_SEND, Global.ID_START_WATCH, true);
			// Works like the entry reply: acted on only while a watch is pending, with room number
			// 0 meaning an error code in _err.
			if (checkState(STATE.WAIT_WATCH)) {
				dismissDlgConnecting();
				if (_roomNo != 0) {
					// 観戦画面へ進む
					Intent intent = new Intent(LobbyActivity.this, WatchActivity.class);
					intent.putExtra(Global.KEY_ROOM_NO, _roomNo);
					startActivityForResult(intent, 0);
					changeState(STATE.END_WATCH);
				} else {
					// エラー処理
					_handler.post(new RunnableToast(LobbyActivity.this, getErrorText(_err), true));
					changeState(STATE.INPUT);
				}
			}
		}
	}

	// ルーム観戦を送信
	private void toWatch(int roomNo) {
		// Only INPUT may start watching; the int room number is sent as a short, and
		// RunnableStartWatch completes the exchange.
		synchronized (_state) {
			if( checkState(STATE.INPUT) ) {
				changeState(STATE.WAIT_WATCH);
			} else {
				return;
			}
		}
		showDlgConnecting();
		MsgMaker msg = new MsgMaker(Global.ID_START_WATCH);
		msg.writeShort(roomNo);
    	sendMessage(msg.getBytes());
	}
}
