/*
 * Shows the match ranking as one row per place, built from Global.users by room rank. The number
 * of places comes from the intent and is kept across recreation. While the screen is open it still
 * answers server messages: position and shot updates are dropped, and kicks are acknowledged and
 * flag the local player. Host changes go through RunnableSetHost. The return button and the back
 * key both close the screen.
 */
package com.ralvivio.android.indoorhelifight;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvivio.android.playing.Define;

import java.io.IOException;

public class ResultActivity extends AsyncReceiverActivity {
	private Handler _handler = new Handler();
	/**
	 * Number of places to show; 0 leaves the list empty.
	 */
	private int _num = 0;

	private ImageButton _btnLeave;

	private LinearLayout _listView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.result);

		_btnLeave = (ImageButton)findViewById(R.id.btnReturn);
		_listView = (LinearLayout)findViewById(R.id.listView);

		_btnLeave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				endResult();
			}
		});

		// On a recreate onRestoreInstanceState builds the rows instead.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null && savedInstanceState == null) {
			_num = bundle.getInt(Global.KEY_USER_NUM);

			// Posted so the rows are built on the main thread after onCreate returns.
			_handler.post(new Runnable() {
				@Override
				public void run() {
					setResultLayout();
				}
			});
		}
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		bundle.putInt(Global.KEY_USER_NUM, _num);
	}

	@Override
	public void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
		_num = bundle.getInt(Global.KEY_USER_NUM);
		setResultLayout();
	}

	/**
	 * For each place 1.._num it scans Global.users for the user with that room rank. A place
	 * nobody holds gets no row, and rows are appended to _listView.
	 */
	private void setResultLayout() {
		LayoutInflater inflater = ResultActivity.this.getLayoutInflater();

		int i,j;
		for (i = 0; i < _num; i++) {
			User user = null;
			for (j = 0; j < Global.users.length; j++) {
				if (Global.users[j].getRoomRank() == i + 1) {
					user = Global.users[j];
					break;
				}
			}

			if (user != null) {
				View layout = inflater.inflate(R.layout.resultrow, null);
				TextView txtNo = (TextView)layout.findViewById(R.id.txtNo);
				TextView txtName = (TextView)layout.findViewById(R.id.txtName);
				TextView txtRate = (TextView)layout.findViewById(R.id.txtRate);
				TextView txtHit = (TextView)layout.findViewById(R.id.txtHit);
				TextView txtDam = (TextView)layout.findViewById(R.id.txtDam);
				TextView txtScore = (TextView)layout.findViewById(R.id.txtScore);

				// The row colour is picked by the user's position in the room.
				layout.setBackgroundColor(Define.ROOM_USER_COLOR[user.getPos()]);
				txtNo.setText(String.format("No.%d", i + 1));
				txtName.setText(user.getName());
				if (user == Global.player) {
					txtName.setTypeface(Typeface.DEFAULT_BOLD);
				}
				txtHit.setText(String.valueOf(user.getResHit()));
				txtDam.setText(String.valueOf(user.getResDam()));
				// a score of -9999 marks a retired player
				if (user.getResScore() == -9999){
					txtScore.setText(R.string.txt_retire);
				}
				else {
					txtScore.setText(String.valueOf(user.getResScore()));
				}
				// Gains carry a plus sign: 12 shows +12, -5 shows -5 and 0 shows 0.
				if (user.getResRate() > 0) {
					txtRate.setText("+" + String.valueOf(user.getResRate()));
				}
				else if (user.getResRate() < 0) {
					txtRate.setText(String.valueOf(user.getResRate()));
				}
				else {
					txtRate.setText("0");
				}

				// Height is 50 pixels.
				_listView.addView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 50));
			}
		}
	}

	@Override
	protected void onReceive(byte[] msg, int port) {
		MsgReader reader = new MsgReader(msg);
		try {
			short id = reader.readShort();
			switch (id){
				// Position and shot messages are ignored here, with no acknowledgement.
				case Global.ID_SET_POSITION:
				case Global.ID_SHOT: {
					break;
				}
				case Global.ID_KICK: {
					// Acknowledged before the player id is read, so every kick is answered even if
					// it names another player.
					sendResult(port, id, true);

					int playerId = reader.readInt();
					// Only a kick naming the local player shows the toast and sets Global.kicked.
					if (playerId == Global.player.getId()){
						_handler.post(new RunnableToast(this, R.string.kicked, true));
						Global.kicked = true;
					}
					break;
				}
				case Global.ID_SET_HOST: {
					_handler.post(new RunnableSetHost(port, reader.readInt()));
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

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Key-down of back is consumed and closes the screen. Every other key event, including
		// back's key-up, goes to the default handling.
		boolean ret = true;
		if (event.getAction() == KeyEvent.ACTION_DOWN) { 
			switch (event.getKeyCode()) { 
				case KeyEvent.KEYCODE_BACK: {
					endResult();
					break;
				}
				default: {
					ret = super.dispatchKeyEvent(event);
				}
			}
		}
		else {
			ret = super.dispatchKeyEvent(event);
		}
		return ret;
	}

	private void endResult() {
		finish();
	}

	/**
	 * Applies a host change. On the receive port it answers with an acknowledgement; otherwise it
	 * sends its own SET_HOST message with the id. It then marks the local player as host if the id
	 * is theirs.
	 */
	public class RunnableSetHost implements Runnable {
		private int _port;
		private int _id;

		public RunnableSetHost(int port, int id) {
			_port = port;
			_id = id;
		}

		@Override
		public void run() {
			if (_port == Global.PORT_RECV){
				sendResult(_port, Global.ID_SET_HOST, true);
			}
			else{
				MsgMaker msg = new MsgMaker(Global.ID_SET_HOST);
				msg.writeInt(_id);
				sendMessage(msg.getBytes());
			}

			if (Global.player.getId() == _id){
				Global.player.setHost(true);
			}
		}
	}
}
