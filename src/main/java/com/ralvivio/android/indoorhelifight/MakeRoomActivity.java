/*
 * Lets the player pick a member count, rating band and time limit for the room number from the
 * intent, then runs two server requests: make-room and, on success, room-in. Replies are decoded
 * in onReceive and posted to _handler. Its Runnables act on each reply only in the matching _state
 * (INPUT, WAIT_MAKE_ROOM, WAIT_ROOM_IN, END_MAKE_ROOM). A successful entry opens RoomActivity, and
 * this activity passes on that activity's result code before finishing.
 */
package com.ralvivio.android.indoorhelifight;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ralvivio.android.playing.Option;

import java.io.IOException;

public class MakeRoomActivity extends AsyncReceiverActivity {
	/**
	 * Set to INPUT in onCreate and not saved in the bundle, so a recreated activity starts at
	 * INPUT.
	 */
	private STATE _state;
	private short _roomNo;
	private Handler _handler = new Handler();

	private TextView _txtNo;
	private ImageButton _btnMake;
	private ImageButton _btnCancel;
	private RadioGroup _rdoTime;
	private RadioGroup _rdoMember;
	private RadioGroup _rdoLevel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.makeroom, R.layout.makeroom_1, R.layout.makeroom_2);
		setAdViewEnable(true);

		_state = STATE.INPUT;

		_txtNo = (TextView)findViewById(R.id.txtNo);
		_btnMake = (ImageButton)findViewById(R.id.btnMake);
		_btnCancel = (ImageButton)findViewById(R.id.btnCancel);
		_rdoTime = (RadioGroup)findViewById(R.id.rdoTime);
		_rdoMember = (RadioGroup)findViewById(R.id.rdoMember);
		_rdoLevel = (RadioGroup)findViewById(R.id.rdoLevel);


		_btnMake.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Presses while a request is pending are ignored, because the state has already
				// left INPUT.
				if (_state == MakeRoomActivity.STATE.INPUT){
					_state = STATE.WAIT_MAKE_ROOM;
					showDlgConnecting();

					// The field order after the header is the wire layout: room short, member
					// byte, minimum and maximum rating ints, then time byte.
					MsgMaker msg = new MsgMaker(Global.ID_MAKE_ROOM);
					msg.writeShort(_roomNo);
					byte member;
					// With nothing checked the id is -1, so the default of one member is sent.
					switch (_rdoMember.getCheckedRadioButtonId()) {
						case R.id.rdoMember1: member = 1; break;
						case R.id.rdoMember2: member = 2; break;
						case R.id.rdoMember3: member = 3; break;
						case R.id.rdoMember4: member = 4; break;
						default: member = 1;
					}
					msg.writeByte(member);
					// Level 1 sends 0 and 0. Levels 2 and 3 send the rank widened by RATING_CAP[1]
					// or [2] and clamped to 1..9999, e.g. rank 50 with a cap of 100 gives 1 and
					// 150.
					switch (_rdoLevel.getCheckedRadioButtonId()) {
						case R.id.rdoLevel1: {
							msg.writeInt(0);
							msg.writeInt(0);
							break;
						}
						case R.id.rdoLevel2: {
							msg.writeInt(Math.max(1, Global.player.getRank() - Global.RATING_CAP[1]));
							msg.writeInt(Math.min(9999, Global.player.getRank() + Global.RATING_CAP[1]));
							break;
						}
						case R.id.rdoLevel3: {
							msg.writeInt(Math.max(1, Global.player.getRank() - Global.RATING_CAP[2]));
							msg.writeInt(Math.min(9999, Global.player.getRank() + Global.RATING_CAP[2]));
							break;
						}
						default: {
							msg.writeInt(0);
							msg.writeInt(0);
							break;
						}
					}
					byte time;
					switch (_rdoTime.getCheckedRadioButtonId()) {
						case R.id.rdoTime1: time = Global.TIME_LIMIT[0]; break;
						case R.id.rdoTime2: time = Global.TIME_LIMIT[1]; break;
						case R.id.rdoTime3: time = Global.TIME_LIMIT[2]; break;
						default: time = Global.TIME_LIMIT[0]; break;
					}
					msg.writeByte(time);
					sendMessage(msg.getBytes());
				}
			}
		});

		_btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Without extras the room number stays 0 and the label keeps its layout text.
		Bundle extras = getIntent().getExtras();
		if (extras != null){
			_roomNo = extras.getShort(Global.KEY_ROOM_NO);
			_txtNo.setText(String.format(getString(R.string.fmtRoomNo), _roomNo));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		resumeConnect();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		bundle.putShort(Global.KEY_ROOM_NO, _roomNo);
	}

	@Override
	public void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
		_roomNo = bundle.getShort(Global.KEY_ROOM_NO);
		_txtNo.setText(String.format(getString(R.string.fmtRoomNo), _roomNo));
	}

	/**
	 * Reached when RoomActivity ends: its result code goes to this activity's caller and this
	 * screen closes too.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		setResult(resultCode);
		finish();
	}

	@Override
	public void onReceive(byte[] msg, int port) {
		MsgReader reader = new MsgReader(msg);
		try {
			short id = reader.readShort();
			switch (id){
				case Global.ID_MAKE_ROOM: {
					// Arguments are evaluated left to right, so these reads follow the reply's
					// wire order.
					_handler.post(new RunnableMakeRoom(reader.readByte(), reader.readShort()));
					break;
				}
				case Global.ID_ROOM_IN: {
					_handler.post(new RunnableRoomIn(
						reader.readShort(), reader.readByte(), reader.readInt(), reader.readInt(), reader.readByte(), reader.readByte(), reader.readByte(), reader.readShort()
					));
					break;
				}
				default: {
					onDefaultReceive(id, port);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A nonzero result byte means the room was made; otherwise _err is turned into the toast text.
	 */
	public class RunnableMakeRoom implements Runnable {
		private boolean _result;
		private short _err;	

		public RunnableMakeRoom(byte result, short err) {
			_result = 0 != result;
			_err = err;
		}

		@Override
		public void run() {	
			// Acknowledged before the state check, so a repeated reply is still answered but acted
			// on only once.
			sendResult(Global.PORT_SEND, Global.ID_MAKE_ROOM, true);

			if (_state == STATE.WAIT_MAKE_ROOM) {
				if (_result) {
					_state = STATE.WAIT_ROOM_IN;

					// Second request: enter the room just made, sending the room number and
					// Option.model.
					MsgMaker msg = new MsgMaker(Global.ID_ROOM_IN);
					msg.writeShort(_roomNo);
					msg.writeByte(Option.model);
					sendMessage(msg.getBytes());
				}
				else {
					_state = STATE.END_MAKE_ROOM;
					dismissDlgConnecting();
					finish();

					// The toast is posted after finish and shows the text for _err.
					_handler.post(new RunnableToast(MakeRoomActivity.this, getErrorText(_err), true));
				}
			}
		}
	}

	/**
	 * Handles the room-in reply; a room number of 0 means entry failed, with _err as the reason.
	 */
	public class RunnableRoomIn implements Runnable {
		private short _roomNo;
		private byte _member;
		private int _minLevel;
		private int _maxLevel;
		private byte _time;
		private byte _pos;
		private boolean _host;
		private short _err;

		public RunnableRoomIn(short room, byte member, int minLevel, int maxLevel, byte time, byte pos, byte host, short err) {
			_roomNo = room;
			_member = member;
			_minLevel = minLevel;
			_maxLevel = maxLevel;
			_time = time;
			_pos = pos;
			_host = 0 != host;
			_err = err;
		}

		@Override
		public void run() {
			sendResult(Global.PORT_SEND, Global.ID_ROOM_IN, true);

			if (_state == STATE.WAIT_ROOM_IN) {
				_state = STATE.END_MAKE_ROOM;

				Debug.Log(String.format("RoomIn No:%d Mem:%d Lv:%d-%d Time:%d Pos:%d Host:%s", _roomNo, _member, _minLevel, _maxLevel, _time, _pos, _host ? "T" : "F"));

				dismissDlgConnecting();
				// The settings from the reply go to RoomActivity, whose result returns through
				// onActivityResult.
				if (_roomNo != 0){
					Intent intent = new Intent(MakeRoomActivity.this, RoomActivity.class);
					intent.putExtra(Global.KEY_ROOM_NO, _roomNo);
					intent.putExtra(Global.KEY_MEMBER, _member);
					intent.putExtra(Global.KEY_MIN_LEVEL, _minLevel);
					intent.putExtra(Global.KEY_MAX_LEVEL, _maxLevel);
					intent.putExtra(Global.KEY_TIME, _time);
					intent.putExtra(Global.KEY_POS, _pos);
					intent.putExtra(Global.KEY_HOST, _host);

					startActivityForResult(intent, 0);
					// Cleared on each entry; ResultActivity sets it when the local player is
					// kicked.
					Global.kicked = false;
				}
				else{
					finish();
					_handler.post(new RunnableToast(MakeRoomActivity.this, getErrorText(_err), true));
				}
			}
		}
	}

	enum STATE {
		INPUT,
		WAIT_MAKE_ROOM,		// 部屋作成応答待ち
		WAIT_ROOM_IN,		// 部屋入室応答待ち
		END_MAKE_ROOM,
	}
}
