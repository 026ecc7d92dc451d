/*
 * Runs login and the first lobby entry. The form is prefilled from the saved account. checkLogin
 * accepts a non-empty name and password only in INPUT state, moves to WAIT_LOGIN and sends
 * ID_LOGIN2 with the name, the password and Global.VERSION. RunnableLogin handles the ID_LOGIN
 * reply on the UI handler: success saves the account, acknowledges, sets WAIT_LOBBY_IN and sends
 * ID_LOBBY_IN a second later, while failure returns to INPUT. RunnableLobbyIn handles the
 * ID_LOBBY_IN reply and opens LobbyActivity on success, while timeouts and replies that come in
 * the wrong state reset to INPUT and unlock the form.
 */
package com.ralvivio.android.indoorhelifight;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.ralvivio.android.playing.Option;

import java.io.IOException;

public class LoginActivity extends AsyncReceiverActivity {
	
	/**
	 * Bound to the UI thread that creates the activity; reply handlers, toasts and view changes
	 * are posted through it.
	 */
	private Handler _handler = new Handler();
	/**
	 * Login progress: INPUT, WAIT_LOGIN, WAIT_LOBBY_IN, then END_LOGIN once the lobby opens;
	 * failures and timeouts return to INPUT.
	 */
	private STATE _state;
	private EditText _edtName, _edtPass;
	private ImageButton _btnLogin, _btnToEntry;
	private CheckBox _chkSavePass, _chkDispPass;
	private Spinner _spnServer;
	/**
	 * Filled from storage in onCreate and rewritten after each successful login.
	 */
	private AccountData _account = new AccountData();
	/**
	 * Captured on the button press; RunnableLogin uses them for the player name and the saved
	 * account.
	 */
	private String _inputName, _inputPass;
	
	//////////////////////////////////////////////////////////////////////////////////// アクティビティ内部処理
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login, R.layout.login_1, R.layout.login_2);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        setCheckConnectEnable(false);
        setAdViewEnable(true);
        
        _state = STATE.INPUT;
        
        //	名前、パスワード
		_edtName = (EditText)findViewById(R.id.edtName);
		_edtPass = (EditText)findViewById(R.id.edtPassword);
		//	ログインボタン
		_btnLogin = (ImageButton)findViewById(R.id.btnLogin);
		//	パスワード保存ボタン
		_chkSavePass = (CheckBox)findViewById(R.id.chkSavePass);
		//	パスワード表示チェックボタン
		_chkDispPass = (CheckBox)findViewById(R.id.chkDispPass);
		//	登録ボタン
		_btnToEntry = (ImageButton)findViewById(R.id.btnToEntry);

		// The load result is not checked; the fields take whatever the account getters return.
		_account.load(this);
		_edtName.setText(_account.getName());
		_edtPass.setText(_account.getPass());
		// The save-password box mirrors the flag stored with the account.
		_chkSavePass.setChecked(_account.getSavePass());
		_chkDispPass.setChecked(false);
		
		_btnLogin.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				_inputName = _edtName.getText().toString();
				_inputPass = _edtPass.getText().toString();
				checkLogin(_inputName, _inputPass);
			}
		});
		// Login stays disabled at first; the button is handed to the CheckServer run started in
		// onResume.
		_btnLogin.setEnabled(false);
		
		_btnToEntry.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this, EntryActivity.class);
		        startActivityForResult(intent, 0);
		        // Finishing means registration replaces this screen instead of stacking on top of
		        // it.
		        finish();
			}
		});
		_chkDispPass.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				boolean chk = _chkDispPass.isChecked();
				if (chk){
					// The input type toggles masking; TYPE_CLASS_TEXT stays set in both cases.
					_edtPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				} else {
					_edtPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		//	サーバー接続確認
		new Thread(new CheckServer(this, _handler, _btnLogin)).start();
		// Resetting to INPUT each time the screen comes back, for example from the lobby, lets
		// checkLogin accept a new attempt.
		_state = STATE.INPUT;
	}
	
	//////////////////////////////////////////////////////////////////////////////////// ハンドラ
	
	//	受信時ハンドラ
	@Override
	protected void onReceive(byte[] data, int port) {
		MsgReader reader = new MsgReader(data);
		short id = 0;
		try{
			// After the leading id short, ID_LOGIN carries a result byte, the user id, the rank
			// and an error code, and ID_LOBBY_IN carries one result byte. Arguments are evaluated
			// left to right, which matches that order.
			id = reader.readShort();
			switch (id){
				case Global.ID_LOGIN:
					_handler.post(new RunnableLogin(
						reader.readByte(), reader.readInt(), reader.readInt(), reader.readShort())); break;
				case Global.ID_LOBBY_IN:
					_handler.post(new RunnableLobbyIn(reader.readByte()));
					break;
				default:
					onDefaultReceive(id, port); break;
			}
		} catch (IOException e) {
			e.printStackTrace();
			// A read failure is answered with a failed result for the id on the port the data came
			// from.
			sendResult(port, id, false);
		} 
	}
	
	@Override
	public void onTimeout(int comId) {
		super.onTimeout(comId);
		// A timeout abandons whatever step was waiting and returns the form to input.
		_state = STATE.INPUT;
		setViewEnable(true);
		_handler.post(new RunnableToast(this, R.string.errServerDisconnect, true));
	}
	
	//	ログイン結果ハンドラ
 	class RunnableLogin implements Runnable{
		private boolean _res;
		private int _id, _rank;
		private short _err;
		
		public RunnableLogin(byte res, int id, int rank, short err) {
			// Nonzero means login succeeded; _err chooses the message shown on failure.
			_res = res != 0;
			_id = id;
			_rank = rank;
			_err = err;
		}
		
		public void run() {
			//	ログイン待機中の場合（ふつう）
			if (_state == STATE.WAIT_LOGIN){
				//	自分を作成
				Global.player = new User(_id, _inputName, _rank, Option.model);
				Option.load(getApplicationContext());
				//	ログイン成功したら画面移行、次回自動ログイン用データ保存
				if (_res){
					//	結果を送信
					sendResult(Global.PORT_SEND, Global.ID_LOGIN, true);
					//	ロビー入室待ちにする
					_state = STATE.WAIT_LOBBY_IN;
					//	保存
					_account.setName(_inputName);
					//	パスワードはユーザが保存を選択しているのみ保存
					if (_chkSavePass.isChecked()){
						// When the box is checked, the typed password is kept for prefilling next
						// time. When it is unchecked, the else branch stores an empty password and
						// a false flag, so the field comes up blank.
						_account.setPass(_inputPass);
						_account.setSavePass(true);
					} else {
						_account.setPass("");
						_account.setSavePass(false);
					}
					// Saved before entering the lobby, so the account persists even if lobby entry
					// then fails.
					_account.save(LoginActivity.this);
					//	3回送信
					for (int i=0; i<3; i++)	sendResult(Global.PORT_RECV, Global.ID_LOGIN, true);
					//	ロビー入室（1秒後、UIスレッドは待たせない）
					final MsgMaker msg = new MsgMaker(Global.ID_LOBBY_IN);
					// The ID_LOBBY_IN payload is a single zero byte. msg is final so the
					// background thread can capture it. If the sleep is interrupted, the message
					// is still sent, only earlier.
					msg.writeByte(0);
					new Thread(new Runnable(){
						public void run() {
							try {Thread.sleep(1000);} catch(InterruptedException e) {}
							sendMessage(msg.getBytes());
						}
					}).start();
				} else {
					// Back to INPUT so checkLogin accepts another attempt; the error text comes
					// from the server's code through getErrorText.
					_state = STATE.INPUT;
					//	エラーメッセージ表示
					_handler.post(new RunnableToast(LoginActivity.this, getErrorText(_err), true));
					setViewEnable(true);
					dismissDlgConnecting();
				}
			} else {
				//	ログイン成功していたら結果を送信
				if (_res){
					// A late success is still acknowledged; onTimeout then resets the state,
					// unlocks the form and shows the disconnect toast.
					sendResult(Global.PORT_SEND, Global.ID_LOGIN, true);
					//	ログイン待ちでなかった場合はタイムアウト
					onTimeout(Global.ID_LOBBY_IN);
				}
				//	そのほかの場合無視
			}
		}
	}
	
	//	ロビー入室結果ハンドラ
	class RunnableLobbyIn implements Runnable{
		/**
		 * Nonzero means the player was let into the lobby.
		 */
		private boolean _res;
		
		public RunnableLobbyIn(byte res) {
			_res = res != 0;
		}
		
		public void run() {
			// The form is unlocked, the dialog closed and the reply acknowledged in every case,
			// before the state is checked.
			setViewEnable(true);
			dismissDlgConnecting();
			//	結果を送信
			sendResult(Global.PORT_SEND, Global.ID_LOBBY_IN, true);
			//	ロビー入室待ちでなかった場合はタイムアウト
			if (_state != STATE.WAIT_LOBBY_IN){
				onTimeout(Global.ID_LOBBY_IN);
			}
			//	成功したらロビーへ
			else if (_res){
				//	ステータス変更
				_state = STATE.END_LOGIN;
				//	結果表示、移行
				_handler.post(new RunnableToast(LoginActivity.this, getString(R.string.msgLoginSuccess), false));
				// The lobby gets the player's id, name and rank from Global.player, as
				// RunnableLogin set it.
				Intent intent = new Intent(LoginActivity.this, LobbyActivity.class);
				intent.putExtra(Global.KEY_ID, Global.player.getId());
				intent.putExtra(Global.KEY_NAME, Global.player.getName());
				intent.putExtra(Global.KEY_RANK, Global.player.getRank());
				startActivityForResult(intent, 0);
			}
			//	入室失敗したら
			else {
				//	ステータスを元に戻し、入力状態にする
				_state = STATE.INPUT;
				//	結果表示
				_handler.post(new RunnableToast(LoginActivity.this, getString(R.string.errLobbyInFail), true));
			}
		}
	}
	
	//	入力可否の設定
	private void setViewEnable(boolean val){
		// Posted through the handler so it can be called off the UI thread; the login button is
		// toggled with setClickable rather than setEnabled.
		if (val) {
			_handler.post(new Runnable(){
				@Override
				public void run() {
					_btnLogin.setClickable(true);
					_edtName.setEnabled(true);
					_edtPass.setEnabled(true);
					_chkSavePass.setEnabled(true);
				}
			});
		} else {
			_handler.post(new Runnable(){
				@Override
				public void run() {
					_btnLogin.setClickable(false);
					_edtName.setEnabled(false);
					_edtPass.setEnabled(false);
					_chkSavePass.setEnabled(false);
				}
			});
		}
	}
	
	
	/**
	 * An empty name or password only shows a toast and sends nothing. A request goes out only from
	 * INPUT, and the state becomes WAIT_LOGIN at once, so a second tap while waiting returns
	 * without sending.
	 */
	public void checkLogin(String name, String pass){
		if (name.length() == 0){
			_handler.post(new RunnableToast(this, R.string.errNoName, true));
		} else if (pass.length() == 0){
			_handler.post(new RunnableToast(this, R.string.errNoPass, true));
		} else {
			synchronized(_state){
				if (_state != STATE.INPUT)	return;
				_state = STATE.WAIT_LOGIN;
			}
			setViewEnable(false);
			showDlgConnecting();
			MsgMaker msg = new MsgMaker(Global.ID_LOGIN2);
			msg.writeString(name);
			msg.writeString(pass);
			// After the name and password, the request carries the client version, currently 2.
			msg.writeInt(Global.VERSION);
			sendMessage(msg.getBytes());
		}
	}
	
	
	//	ログインステータス
	enum STATE {INPUT, WAIT_LOGIN, WAIT_LOBBY_IN, END_LOGIN}
}
