/*
 * Runs the multiplayer room screen: it shows each member slot, and lets the player toggle ready,
 * leave, kick others or start the game. It also reacts to server messages. onReceive reads each
 * message's command id and fields, then posts a Runnable to _handler. The Runnables update the
 * shared Global.users array and Global.player, redraw the list and acknowledge notices with
 * sendResult. A STATE value gates the buttons: room info must finish (WAIT_ROOM_INFO to INPUT)
 * before leaving or readying, and starting needs READY.
 */
package com.ralvivio.android.indoorhelifight;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvivio.android.playing.Define;
import com.ralvivio.android.playing.Option;
import com.ralvivio.android.playing.PlayingActivity;
import com.ralvivio.android.playing.SettingMenuActivity;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("deprecation")
public class RoomActivity extends AsyncReceiverActivity
{
	/**
	 * Room settings come from the launching Intent or a restored Bundle, and onSaveInstanceState
	 * writes them back. _member also sets how many rows updateUserList draws, and it is passed
	 * with _pos to Global.InitUsers.
	 */
	private short _roomNo;
	private byte _member;
	private byte _minLevel;
	private byte _maxLevel;
	private byte _time;
	private byte _pos;
	
	/**
	 * Created with the activity, so posted Runnables run on the looper of the thread that built
	 * it, where the views can be touched.
	 */
	private Handler _handler = new Handler();
	
	private TextView _txtRoomNo;
	private LinearLayout _listRoomUser;
	private ImageButton _btnLeave;
	private ImageButton _btnReady;
	private ImageButton _btnStart;
	
	/**
	 * Starts as NONE and is set to WAIT_ROOM_INFO in onCreate and again on every onResume.
	 */
	private STATE _state = STATE.NONE;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.room);
		
		changeState(STATE.WAIT_ROOM_INFO);
		
		_txtRoomNo = (TextView) findViewById(R.id.txtRoomNo);
		_listRoomUser = (LinearLayout) findViewById(R.id.listRoomUser);
		_btnLeave = (ImageButton) findViewById(R.id.btnLeave);
		_btnReady = (ImageButton) findViewById(R.id.btnReady);
		_btnStart = (ImageButton) findViewById(R.id.btnStart);
		
		// 退出ボタンが押されたとき
		_btnLeave.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				roomOut();	// 部屋退出
			}
		});
		
		// 準備ボタンが押されたとき
		_btnReady.setOnClickListener(new OnClickReadyListener());
		
		// 開始ボタンが押されたとき
		_btnStart.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				synchronized (_state)
				{
					// Moving to WAIT_START_GAME right away makes a second tap return here. It
					// stays so until the game starts, or until an ID_RESULT for ID_START_GAME sets
					// it back to READY.
					if (!checkState(STATE.READY)) return;
					changeState(STATE.WAIT_START_GAME);
				}
				MsgMaker msg = new MsgMaker(Global.ID_START_GAME);
				msg.writeByte(0);
				sendMessage(msg.getBytes());
			}
		});
		
		// 機体タイプを設定
		Global.player.setType(Option.model);
		
		// Intentで渡された部屋情報
		Bundle extras = getIntent().getExtras();
		// Without extras the room fields keep their zero defaults unless onRestoreInstanceState
		// fills them.
		if (extras != null)
		{
			setBundleLayout(extras);
		}
	}
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        boolean ret;
        // Only the key-down of Back is consumed. It goes through roomOut, which does nothing
        // unless the state is INPUT, so Back cannot leave while ready or waiting.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK)
        {
        	// 部屋退出
        	roomOut();
        	ret = true;
        }
        else
        {
        	ret = super.dispatchKeyEvent(event);
        }
        return ret;
    }
	
	/**
	 * Uses the same keys that onSaveInstanceState writes, so it serves both the Intent extras and
	 * a restored state; it also sets Global.player's host flag.
	 */
	public void setBundleLayout(Bundle bundle)
	{
		// Layoutの値を入れる
		_roomNo = bundle.getShort(Global.KEY_ROOM_NO);
		_member = bundle.getByte(Global.KEY_MEMBER);
		_minLevel = bundle.getByte(Global.KEY_MIN_LEVEL);
		_maxLevel = bundle.getByte(Global.KEY_MAX_LEVEL);
		_time = bundle.getByte(Global.KEY_TIME);
		_pos = bundle.getByte(Global.KEY_POS);
		Global.player.setHost(bundle.getBoolean(Global.KEY_HOST));
		
		// 部屋番号
		_txtRoomNo.setText(String.format(getString(R.string.fmtRoomNo), _roomNo));
	}
	
	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		// Layoutの値を待避
		bundle.putShort(Global.KEY_ROOM_NO, _roomNo);
		bundle.putByte(Global.KEY_MEMBER, _member);
		bundle.putByte(Global.KEY_MIN_LEVEL, _minLevel);
		bundle.putByte(Global.KEY_MAX_LEVEL, _maxLevel);
		bundle.putByte(Global.KEY_TIME, _time);
		bundle.putByte(Global.KEY_POS, _pos);
		bundle.putBoolean(Global.KEY_HOST, Global.player.isHost());
    }
	
	@Override
	public void onRestoreInstanceState(Bundle bundle)
	{
		super.onRestoreInstanceState(bundle);
		// Layoutの値を復元
		setBundleLayout(bundle);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// A recorded kick closes the room at once; the flag is cleared first so the next room does
		// not close too.
		if (Global.kicked)
		{
			Global.kicked = false;
			finish();
		}
		else
		{
			// 部屋情報要求
			changeState(STATE.WAIT_ROOM_INFO);
			// Every resume, including the return from PlayingActivity or SettingMenuActivity,
			// resets the slots, clears ready and shows the connecting dialog before asking for
			// room info; roomInfoEnd dismisses the dialog.
			Global.InitUsers(_member, _pos);
			setReady(false);
			showDlgConnecting();
			MsgMaker msg = new MsgMaker(Global.ID_ROOM_INFO);
			msg.writeByte(0);
			sendMessage(msg.getBytes());
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
			// Request code 0 is used for both PlayingActivity and SettingMenuActivity. Result 0
			// stays in the room, results 1 and 2 also show the disconnect toast, and 1, 2 and 3
			// all finish with result 1 for the caller.
			case 0:
				switch (resultCode)
				{
					case 0:
						break;
					case 1:
					case 2:
						_handler.post(new RunnableToast(this, R.string.errServerDisconnect2, true));
						setResult(1);
						finish();
						break;
					case 3:
						setResult(1);
						finish();
						break;
				}
				break;
		}
	}
	
	private void changeState(STATE val)
	{
		Debug.Log("Room:changeState " + _state.toString() + " > " + val.toString());
		_state = val;
	}
	
	private boolean checkState(STATE val)
	{
		Debug.Log("Room:checkState " + _state.toString() + " == " + val.toString());
		return _state == val;
	}
	
	// 準備完了<-->準備中変更
	private void setReady(boolean ready)
	{
		Global.player.setReady(ready);
		// While ready, leaving is disabled and the ready button shows the wait image.
		_btnLeave.setEnabled(!(ready));
		if (ready)
			_btnReady.setImageResource(R.drawable.btn_wait);
		else
			_btnReady.setImageResource(R.drawable.btn_ready);
	}
	
	// サーバからデータを受け取ったときに呼び出される（AsyncReceiverから呼び出し）
	@Override
	public void onReceive(byte[] data, int port)
	{
		// Every message starts with a short command id. PORT_RECV carries notices that this client
		// acknowledges; the other port carries replies to this client's requests. Fields are read
		// here in wire order before posting, except for room info, which passes the whole buffer.
		MsgReader reader = new MsgReader(data);
		try
		{
			short comId = reader.readShort();
			if (port == Global.PORT_RECV)
			{
				switch (comId)
				{
					case Global.ID_ROOM_OUT:
						// SF退出
						_handler.post(new RunnableRoomOut(port));
						break;
					// Java evaluates arguments left to right, so the reads follow the wire order:
					// slot byte, id int, name string, rank int, state byte, type byte.
					case Global.ID_ADD_ROOM_USER:
						// ユーザ入室
						_handler.post(
								new RunnableAddRoomUser(
										port,
										reader.readByte(),
										reader.readInt(),
										reader.readString(),
										reader.readInt(),
										reader.readByte(),
										reader.readByte()));
						break;
					case Global.ID_REMOVE_ROOM_USER:
						// ユーザ退出
						_handler.post(new RunnableRemoveRoomUser(reader.readInt()));
						break;
					case Global.ID_READY_GAME:
						// 準備完了要求
						_handler.post(new RunnableReadyGame(port, reader.readInt(), reader.readByte()));
						break;
					case Global.ID_START_GAME:
						// ゲーム開始
						_handler.post(new RunnableStartGame());
						break;
					case Global.ID_SET_POSITION:
						// 応答不要通信
						break;
					case Global.ID_SHOT:
						// 応答不要通信
						break;
					case Global.ID_SET_HOST:
						// ホスト権利変更
						_handler.post(new RunnableSetHost(port, reader.readInt()));
						break;
					case Global.ID_NOW_SETTING:
						_handler.post(new RunnableNowSetting(reader.readInt(), reader.readByte()));
						break;
					case Global.ID_KICK:
						// The name is looked up now, so the toast shows ??? for an id not in
						// Global.users. The acknowledgement is sent here directly instead of from
						// a posted Runnable.
						_handler.post(new RunnableToast(this, findUserName(reader.readInt()) + getString(R.string.kicked2), true));
						// 応答
						sendResult(port, comId, true);
						break;
					default:
						onDefaultReceive(comId, port);
						break;
				}
			}
			else
			{
				switch (comId)
				{
					case Global.ID_RESULT:
						// エラーメッセージ
						short sndComId = reader.readShort();
						// A result names the command it answers in its next short.
						if (sndComId == Global.ID_KICK)
						{
							// キックされた
							_handler.post(new RunnableToast(this, "kick", true));
						}
						else if (sndComId == Global.ID_START_GAME)
						{
							// ゲーム開始タイムアウト
							_handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									// Reverts only while still waiting, so a start already in
									// TO_START_GAME is not undone.
									if (checkState(STATE.WAIT_START_GAME)) changeState(STATE.READY);
								}
							});
						}
						else if (sndComId == Global.ID_NOW_SETTING)
						{
							_handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									// Request code 0 sends the settings screen's outcome to
									// onActivityResult.
									Intent intent = new Intent(RoomActivity.this, SettingMenuActivity.class);
									startActivityForResult(intent, 0);
								}
							});
						}
						else
						{
							onDefaultReceive(comId, port);
						}
						break;
					case Global.ID_ROOM_OUT:
						// SF退出
						_handler.post(new RunnableRoomOut(port));
						break;
					case Global.ID_ADD_ROOM_USER:
						// ユーザ入室
						_handler.post(
								new RunnableAddRoomUser(
										port,
										reader.readByte(),
										reader.readInt(),
										reader.readString(),
										reader.readInt(),
										reader.readByte(),
										reader.readByte()));
						break;
					case Global.ID_READY_GAME:
						// 準備完了要求
						_handler.post(new RunnableReadyGame(port, reader.readInt(), reader.readByte()));
						break;
					case Global.ID_ROOM_INFO:
						// 部屋情報
						_handler.post(new RunnableRoomInfo(port, data));
						break;
					case Global.ID_ROOM_INFO_END:
						// 部屋情報完了
						_handler.post(new RunnableRoomInfoEnd());
						break;
					case Global.ID_SET_HOST:
						// ホスト権利変更
						_handler.post(new RunnableSetHost(port, reader.readInt()));
						break;
					case Global.ID_UPDATE_RATE:
						// レート変更
						_handler.post(new RunnableUpdateRate(port, reader.readInt(), reader.readInt()));
						break;
					default:
						onDefaultReceive(comId, port);
						break;
				}
			}
		}
		catch (IOException e)
		{
			// A message that cannot be parsed is dropped with a stack trace and nothing posted.
			e.printStackTrace();
		}
	}
	
	@Override
	public void onTimeout(int comId)
	{
		// A request timeout is treated like a lost server: toast, result 1 and finish, as with
		// results 1 and 2 from child screens.
		super.onTimeout(comId);
		
		_handler.post(new RunnableToast(RoomActivity.this, R.string.errServerDisconnect2, true));
		setResult(1, null);
		finish();
	}
	
	// 引数IDのユーザー座標検索
	public int findUserPos(int id)
	{
		// Linear scan of every slot; returns the first index whose id matches, or -1.
		int ret = -1;
		for (int i = 0; i < Global.users.length; i++)
		{
			if (Global.users[i].getId() == id)
			{
				ret = i;
				break;
			}
		}
		return ret;
	}
	
	// 引数IDのユーザーを検索
	public String findUserName(int id)
	{
		int pos = findUserPos(id);
		if (pos == -1)
			return "???";
		else
			return Global.users[pos].getName();
	}
	
	// ユーザー追加処理
	public void addRoomUser(int pos, int id, String name, int rank, int state, int type)
	{
		// The slot index comes from the server; an index past the array is only logged.
		if (pos >= Global.users.length)
		{
			// 不正
			Debug.Log(String.format(
					"不正ユーザー位置 pos:%d, id:%d, name:%s, rank:%d, state:%d, stype:%d",
					pos,
					id,
					name,
					rank,
					state,
					type));
		}
		else
		{
			Debug.Log(String.format(
					"addRoomUser pos:%d, id:%d, name:%s, rank:%d, state:%d, stype:%d",
					pos,
					id,
					name,
					rank,
					state,
					type));
			Global.users[pos].set(id, name, rank, type);
			Global.users[pos].setPos(pos);
			// State 1 marks the user ready, 2 marks them in settings, and any other value marks
			// neither.
			Global.users[pos].setReady(state == 1);
			Global.users[pos].setSetting(state == 2);
		}
	}
	
	// ユーザー削除処理
	public void removeRoomUser(int id)
	{
		int pos = findUserPos(id);
		// An unknown id is only logged.
		if (pos == -1)
		{
			Debug.Log(String.format("不正ユーザーID : %d", id));
		}
		else
		{
			Global.users[pos].remove();
		}
	}
	
	// 部屋情報完了処理
	private void roomInfoEnd()
	{
		// Called from both RunnableRoomInfo and RunnableRoomInfoEnd. The WAIT_ROOM_INFO check
		// makes the later call return early, so INPUT is entered and the dialog dismissed once per
		// request.
		synchronized (_state)
		{
			if (!checkState(STATE.WAIT_ROOM_INFO)) return;
			changeState(STATE.INPUT);
		}
		checkStartGameVisible();
		dismissDlgConnecting();
	}
	
	// ホスト移動処理
	private void setHost(int id)
	{
		int pos = findUserPos(id);
		// Unknown ids are ignored.
		if (pos != -1)
		{
			Global.users[pos].setHost(true);
			checkStartGameVisible();
		}
	}
	
	// 部屋退出処理
	protected void roomOut()
	{
		synchronized (_state)
		{
			// Leaving is allowed only from INPUT. WAIT_ROOM_OUT blocks repeat taps until
			// RunnableRoomOut finishes the activity.
			if (!checkState(STATE.INPUT)) return;
			changeState(STATE.WAIT_ROOM_OUT);
		}
		showDlgConnecting();
		MsgMaker msg = new MsgMaker(Global.ID_ROOM_OUT);
		msg.writeByte(0);
		sendMessage(msg.getBytes());
	}
	
	// 開始ボタン表示判定
	protected void checkStartGameVisible()
	{
		int visible;
		// Shown only to the host, and only when every occupied slot is ready; for example, three
		// occupied slots with one not ready hide it. With no occupied slot it stays visible for a
		// host.
		if (Global.player.isHost())
		{
			int cnt = 0;
			visible = View.VISIBLE;
			for (int i = 0; i < Global.users.length; i++)
			{
				if (Global.users[i].isEnable())
				{
					cnt++;
					if (!Global.users[i].isReady())
					{
						visible = View.INVISIBLE;
					}
				}
			}
		}
		else
		{
			visible = View.INVISIBLE;
		}
		
		if (_btnStart.getVisibility() != visible)
		{
			_btnStart.setVisibility(visible);
		}
	}
	
	// レート変更処理
	private void updateRate(int id, int rate)
	{
		int pos = findUserPos(id);
		if (pos != -1) Global.users[pos].setRank(rate);
	}
	
	// ユーザーリスト表示更新
	private void updateUserList()
	{
		// Rebuilds all rows on each call, one per slot up to _member, coloured from
		// Define.ROOM_USER_COLOR by slot index.
		_listRoomUser.removeAllViews();
		LayoutInflater inflater = getLayoutInflater();
		
		for (int i = 0; i < _member; i++)
		{
			User user = Global.users[i];
			View layout = inflater.inflate(R.layout.roomuser, null);
			TextView txtName = (TextView) layout.findViewById(R.id.txtName);
			TextView txtRank = (TextView) layout.findViewById(R.id.txtRank);
			TextView txtHost = (TextView) layout.findViewById(R.id.txtHost);
			TextView txtReady = (TextView) layout.findViewById(R.id.txtReady);
			Button btnKick = (Button) layout.findViewById(R.id.btnKick);
			layout.setBackgroundColor(Define.ROOM_USER_COLOR[i]);
			
			if (user.isEnable())
			{
				txtName.setText(user.getName());
				// The player's own row is drawn in bold.
				if (Global.player.getPos() == i)
					txtName.setTypeface(Typeface.DEFAULT_BOLD);
				txtRank.setText(String.valueOf(user.getRank()));
				if (user.isReady())
					txtReady.setText(getString(R.string.btnReady));
				else if (user.isSetting())
					txtReady.setText(getString(R.string.btnSetting));
				else
					txtReady.setText(getString(R.string.btnWait));
				if (user.isHost())
					txtHost.setText("O");
				else
					txtHost.setText("");
				// Kick buttons are shown only to the host and never on the host's own row. Each
				// button keeps the id of its slot at build time.
				if (Global.player.isHost() && (user.getId() != Global.player.getId()))
				{
					btnKick.setVisibility(View.VISIBLE);
					btnKick.setEnabled(true);
					btnKick.setOnClickListener(new OnClickKickListener(Global.users[i].getId()));
				}
			}
			else
			{
				txtName.setText("-");
				txtRank.setText("-");
				txtReady.setText("-");
				txtHost.setText("");
			}
			_listRoomUser.addView(layout);
		}
	}
	
	// 「部屋情報」時のRunnable
	public class RunnableRoomInfo implements Runnable
	{
		private int _port;
		private byte[] _data;
		
		public RunnableRoomInfo(int port, byte[] data)
		{
			_port = port;
			// Copied so later changes to the caller's array do not affect the parse that runs when
			// posted.
			_data = data.clone();
		}
		
		@Override
		public void run()
		{
			// レート格納
			MsgReader reader = new MsgReader(_data);
			try
			{
				reader.readShort();
				updateRate(reader.readInt(), reader.readInt());
				
				// ユーザー
				int userNum = reader.readByte();
				for (int i = 0; i < userNum; i++)
				{
					addRoomUser(
							reader.readByte(),
							reader.readInt(),
							reader.readString(),
							reader.readInt(),
							reader.readByte(),
							reader.readByte());
				}
				
				// ホスト
				byte hostEnable = reader.readByte();
				if (hostEnable == 1) setHost(reader.readInt());
				
				// roomInfoEnd leaves WAIT_ROOM_INFO before the redraw, and the reply goes back on
				// the port the message came from.
				roomInfoEnd();
				updateUserList();
				checkStartGameVisible();
				
				// 応答
				sendResult(_port, Global.ID_ROOM_INFO, true);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				
				// 応答
				sendResult(_port, Global.ID_ROOM_INFO, false);
			}
        }
    }
	
	// 「レート変更」時のRunnable
	public class RunnableUpdateRate implements Runnable
	{
		private int _port;
		private int _id;
		private int _rate;
		
		public RunnableUpdateRate(int port, int id, int rate)
		{
			_port = port;
			_id = id;
			_rate = rate;
		}
		
		@Override
		public void run()
		{
			// A notice on PORT_RECV is acknowledged; a reply on the other port is answered by
			// sending the id back under the same command. RunnableSetHost and RunnableAddRoomUser
			// follow the same pattern.
			if (_port == Global.PORT_RECV)
			{
				// 応答
				sendResult(_port, Global.ID_UPDATE_RATE, true);
			}
			else
			{
				MsgMaker msg = new MsgMaker(Global.ID_UPDATE_RATE);
				msg.writeInt(_id);
				sendMessage(msg.getBytes());
			}
			updateRate(_id, _rate);
			updateUserList();
		}
	}
	
	// 「ホスト移動」時のRunnable
	public class RunnableSetHost implements Runnable
	{
		private int _port;
		private int _id;
		
		public RunnableSetHost(int port, int id)
		{
			_port = port;
			_id = id;
		}
		
		@Override
		public void run()
		{
			if (_port == Global.PORT_RECV)
			{
				// 応答
				sendResult(_port, Global.ID_SET_HOST, true);
			}
			else
			{
				MsgMaker msg = new MsgMaker(Global.ID_SET_HOST);
				msg.writeInt(_id);
				sendMessage(msg.getBytes());
			}
			setHost(_id);
			updateUserList();
		}
	}
	
	// 「設定中」時のRunnable
	public class RunnableNowSetting implements Runnable
	{
		private int _id;
		private boolean _onoff;
		
		public RunnableNowSetting(int id, byte onoff)
		{
			_id = id;
			// Any nonzero byte means on.
			_onoff = (onoff != 0);
		}
		
		@Override
		public void run()
		{
			// 応答
			sendResult(Global.PORT_RECV, Global.ID_NOW_SETTING, true);
			
			int pos = findUserPos(_id);
			if (pos != -1)
			{
				Global.users[pos].setSetting(_onoff);
				updateUserList();
			}
		}
	}
	
	// 「開始」時のRunnable
	public class RunnableStartGame implements Runnable
	{
		@Override
		public void run()
		{
			// 応答
			sendResult(Global.PORT_RECV, Global.ID_START_GAME, true);
			
			synchronized (_state)
			{
				// A second start message while in TO_START_GAME is acknowledged but ignored, so
				// PlayingActivity starts only once.
				if (checkState(STATE.TO_START_GAME)) return;
				changeState(STATE.TO_START_GAME);
			}
			int level;
			// Modes 0, 1 and 2 map to the same level; any other value falls back to 1.
			switch(Option.flightMode)
			{
				case 0:
				level = 0;
				break;
				case 1:
				level = 1;
				break;
				case 2:
				level = 2;
				break;
				default:
				level = 1;
				break;
			}
			Debug.Log("難易度 : " + level);
			Option.setLevel(level);
			Intent intent = new Intent(RoomActivity.this, PlayingActivity.class);
			intent.putExtra(Global.KEY_TIME, _time);
			startActivityForResult(intent, 0);
			// Only the player's flag is cleared here; onResume on return also calls
			// setReady(false) and asks for room info again.
			Global.player.setReady(false);
        }
	}
	
	// 「SF切断」時のRunnable
	public class RunnableRoomOut implements Runnable
	{
		private int _port;
		
		public RunnableRoomOut(int port)
		{
			_port = port;
		}
		
		@Override
		public void run()
		{
			// 応答
			sendResult(_port, Global.ID_ROOM_OUT, true);
			
			// Handles both the reply to this client's leave request and a leave forced by the
			// server. END_ROOM_OUT makes the state-gated actions return early while the activity
			// finishes.
			changeState(STATE.END_ROOM_OUT);
			dismissDlgConnecting();
			finish();
        }
	}
	
	// 「準備完了要求」時のRunnable
	public class RunnableReadyGame implements Runnable
	{
		private int _port;
		private int _id;
		private boolean _onoff;
		
		public RunnableReadyGame(int port, int id, byte onoff)
		{
			_port = port;
			_id = id;
			_onoff = (onoff != 0);
		}
		
		@Override
		public void run()
		{
			// 応答
			sendResult(_port, Global.ID_READY_GAME, true);
			
			int pos = findUserPos(_id);
			if (pos != -1)
			{
				// A reply on the other port that arrives during WAIT_READY settles the local
				// state: on becomes READY and off becomes INPUT. A notice on PORT_RECV only
				// updates the user's slot.
				if ((_port != Global.PORT_RECV) && checkState(STATE.WAIT_READY))
				{
					if (_onoff)
						changeState(STATE.READY);
					else
						changeState(STATE.INPUT);
				}
				Global.users[pos].setReady(_onoff);
				updateUserList();
				checkStartGameVisible();
			}
		}
	}
	
	// 「部屋情報完了」時のRunnable
	public class RunnableRoomInfoEnd implements Runnable
	{
		@Override
		public void run()
		{
			// Acknowledged on PORT_SEND, unlike the PORT_RECV acknowledgements of other notices.
			sendResult(Global.PORT_SEND, Global.ID_ROOM_INFO_END, true);
			roomInfoEnd();
        }
	}
	
	// 「ユーザー退出」時のRunnable
	public class RunnableRemoveRoomUser implements Runnable
	{
		private int _id;
		
		public RunnableRemoveRoomUser(int id)
		{
			_id = id;
		}
		
		@Override
		public void run()
		{
			// 応答
			sendResult(Global.PORT_RECV, Global.ID_REMOVE_ROOM_USER, true);
			
			// The acknowledgement goes out before the slot is cleared, and the start button is
			// rechecked because the leaving user may have been the only one not ready.
			removeRoomUser(_id);
			updateUserList();
			checkStartGameVisible();
        }
	}
	
	// 「ユーザー入室」時のRunnable
	public class RunnableAddRoomUser implements Runnable
	{
		private int _port;
		private int _pos;
		private int _id;
		private String _name;
		private int _rank;
		private int _state;
		private int _type;
		
		public RunnableAddRoomUser(int port, int pos, int id, String name, int rank, int state, int type)
		{
			_port = port;
			_pos = pos;
			_id = id;
			_name = name;
			_rank = rank;
			_state = state;
			_type = type;
		}
		
		@Override
		public void run()
		{
			// The slot is filled and shown before the reply or acknowledgement is sent.
			addRoomUser(_pos, _id, _name, _rank, _state, _type);
			updateUserList();
			checkStartGameVisible();
			
			if (_port == Global.PORT_RECV)
			{
				// 応答
				sendResult(_port, Global.ID_ADD_ROOM_USER, true);
			}
			else
			{
				MsgMaker msg = new MsgMaker(Global.ID_ADD_ROOM_USER);
				msg.writeInt(_id);
				sendMessage(msg.getBytes());
			}
        }
	}
	
	/**
	 * Only INPUT allows leaving, INPUT or READY allows toggling ready, and READY allows starting.
	 */
	private enum STATE
	{
		INPUT,
		WAIT_ROOM_INFO,
		WAIT_READY,
		READY,
		WAIT_ROOM_OUT,
		END_ROOM_OUT,
		WAIT_START_GAME,
		TO_START_GAME,
		NONE
	}	
	
	private class OnClickReadyListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			synchronized (_state)
			{
				if (checkState(STATE.INPUT) || checkState(STATE.READY))
				{
					changeState(STATE.WAIT_READY);
					MsgMaker msg = new MsgMaker(Global.ID_READY_GAME);
					// The message carries the new value, 1 when becoming ready. The button is
					// updated before the reply, and WAIT_READY blocks further toggles until
					// RunnableReadyGame settles the state.
					if (Global.player.isReady())
					{
						msg.writeByte(0);
					}
					else
					{
						msg.writeByte(1);
					}
					setReady(!Global.player.isReady());
					sendMessage(msg.getBytes());
					ImageButton btn = (ImageButton)v;
					v.setEnabled(false);
					// A daemon Timer re-enables the button after one second, whatever the reply.
					Timer timer = new Timer(true);
					timer.schedule(new TimerTaskBtnReady(btn), 1000L);
				}
			}
		}
	}
	
	private class TimerTaskBtnReady extends TimerTask
	{
		private ImageButton _btn;
		
		public TimerTaskBtnReady(ImageButton btn)
		{
			_btn = btn;
		}
		
		@Override
		public void run()
		{
			// TimerTask runs on the timer's own thread, so the re-enable is posted to _handler.
			_handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					_btn.setEnabled(true);
				}
			});
		}
	}
	
	private class OnClickKickListener implements View.OnClickListener
	{
		private int _id;
		
		public OnClickKickListener(int id)
		{
			_id = id;
		}
		
		@Override
		public void onClick(View v)
		{
			// キック要求
			v.setEnabled(false);
			MsgMaker msg = new MsgMaker(Global.ID_KICK);
			msg.writeInt(_id);
			sendMessage(msg.getBytes());
		}
	}
}
