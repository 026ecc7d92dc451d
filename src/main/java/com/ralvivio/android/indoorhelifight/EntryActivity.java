/*
 * Runs new-account registration: the user types a name and password, entryName checks them locally
 * and, if they pass, locks the inputs, shows a connecting dialog and sends an ID_ENTRY message
 * with both strings. The server's ID_ENTRY reply arrives in onReceive, which posts a RunnableEntry
 * to the UI handler. _state moves from INPUT to WAIT_ENTRY on send. It then moves to END_ENTRY on
 * success, where the account is saved and LoginActivity opens, or back to INPUT on failure.
 * Replies that come outside WAIT_ENTRY are acknowledged but otherwise ignored.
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

import java.io.IOException;
import java.util.regex.Pattern;

public class EntryActivity extends AsyncReceiverActivity {
	/**
	 * Created with the activity, so runnables posted here run on the UI thread; view changes and
	 * toasts go through it.
	 */
	private Handler _handler = new Handler();
	/**
	 * Registration progress, written by entryName and RunnableEntry: INPUT, then WAIT_ENTRY, then
	 * END_ENTRY on success or back to INPUT on failure.
	 */
	private STATE _state;
	private EditText _edtName, _edtPass;
	private ImageButton _btnOk, _btnToLogin;
	private CheckBox _chkDispPass;
	private Spinner _spnServer;
	/**
	 * Copies of the values last sent, kept so the success handler saves exactly what went to the
	 * server.
	 */
	private String _inputName, _inputPass;
	
//////////////////////////////////////////////////////////////////////////////// アクティビティ内部処理
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.entry, R.layout.entry_1, R.layout.entry_2);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        setCheckConnectEnable(false);
        setAdViewEnable(true);
        
        
        _state = STATE.INPUT;
        
        //	名前、パスワード
		_edtName = (EditText)findViewById(R.id.edtName);
		_edtPass = (EditText)findViewById(R.id.edtPassword);
		//	確定ボタン
		_btnOk = (ImageButton)findViewById(R.id.btnOk);
		//	戻るボタン
		_btnToLogin = (ImageButton)findViewById(R.id.btnToLogin);
		//	パスワード表示ボタン
		_chkDispPass = (CheckBox)findViewById(R.id.chkDispPass);
		// The password starts hidden, matching the unchecked box.
		_chkDispPass.setChecked(false);
		
		_btnOk.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				entryName(_edtName.getText().toString(), _edtPass.getText().toString());
			}
		});
		// OK stays disabled at first; the button is handed to the CheckServer run started in
		// onResume.
		_btnOk.setEnabled(false);
		
		_btnToLogin.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(EntryActivity.this, LoginActivity.class);
		        startActivityForResult(intent, 0);
		        // Finishing here means Back from the login screen does not return to registration.
		        finish();
			}
		});
		
		_chkDispPass.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				boolean chk = _chkDispPass.isChecked();
				if (chk){
					// Changing the input type is what toggles masking; TYPE_CLASS_TEXT stays set
					// in both branches.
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
		// A fresh server check runs on a background thread each time the screen comes to the
		// foreground.
		new Thread(new CheckServer(this, _handler, _btnOk)).start();
	}
	
//////////////////////////////////////////////////////////////////////////////////// ハンドラ
	
	@Override
	public void onReceive(byte[] data, int port){
		MsgReader reader = new MsgReader(data);
		short id = 0;
		try{
			// The first short is the command id. For ID_ENTRY the payload is a result byte, then
			// the new user id, read in that order because Java evaluates arguments left to right.
			id = reader.readShort();
			switch(id){
				case Global.ID_ENTRY:
					_handler.post(new RunnableEntry(reader.readByte(), reader.readInt())); break;
				default:
					onDefaultReceive(id, port); break;
			}
		} catch (IOException e) {
			e.printStackTrace();
			// A read failure is answered with a failed result for that id on the port the data
			// came from; id is still 0 if even the first short could not be read.
			sendResult(port, id, false);
		} 
	}
	
	@Override
	public void onTimeout(int comId) {
		super.onTimeout(comId);
		// Unlocks the inputs so the user can try again after the server stops answering.
		setViewEnable(true);
		_handler.post(new RunnableToast(this, R.string.errServerDisconnect, true));
	}
	
 	//	受信時ハンドラ
	private class RunnableEntry implements Runnable{
		/**
		 * A nonzero result byte means the server accepted the account.
		 */
		private boolean _res;
		private int _id;
		public RunnableEntry(byte res, int id){
			_res = res != 0;
			_id = id;
		}
		@Override
		public void run() {
			Debug.Log("ID_ENTRY");
			// The player record takes the server-given id before the state check, so this happens
			// even for replies that are then ignored.
			Global.player = new User(_id, "dummy", 0, 0);	//	主体を入れる
			synchronized(_state){
				//	結果を送信
				sendResult(Global.PORT_SEND, Global.ID_ENTRY, true);
				//	登録待ちでなかった場合無視
				if (_state != STATE.WAIT_ENTRY) return;
			}
			// Reached only in WAIT_ENTRY: the inputs are unlocked and the dialog closed whether or
			// not registration succeeded.
			setViewEnable(true);
			dismissDlgConnecting();
			//	成功したら、データを保存し、移動する
			if (_res){
				Debug.Log("登録成功");
				// Stores the name and password that were sent, so the launcher and LoginActivity
				// find a saved account next time.
				AccountData acc = new AccountData();
				acc.setName(_inputName);
				acc.setPass(_inputPass);
				acc.save(EntryActivity.this);
				Debug.Log("登録データ保存");
				_handler.post(new RunnableToast(EntryActivity.this, getString(R.string.msgEntrySuccess), false));
				//	ログイン画面へ強制移行
				Debug.Log("ログイン画面へ移行");
				_handler.post(new Runnable(){
					@Override
					public void run() {
						Intent intent = new Intent(EntryActivity.this, LoginActivity.class);
						startActivityForResult(intent, 0);
						finish();
					}
				});
				// END_ENTRY is set while the move to login is only queued, so any later ID_ENTRY
				// reply is acked and ignored.
				_state = STATE.END_ENTRY;
			} else {
				_handler.post(new RunnableToast(EntryActivity.this, getString(R.string.errEntryFail), true));
				// Back to INPUT, so later replies are ignored until the next send.
				_state = STATE.INPUT;
			}
		}
	}
	
//////////////////////////////////////////////////////////////////////////////////////////// その他
	
	//	入力確認
	public boolean entryName(String name, String pass){
		// The checks run in order and stop at the first failure, each with its own toast. Name and
		// password must each be 4 to 10 characters inclusive; for example, "abc" fails as too
		// short and an 11-character name fails as too long.
		if (name.length() < 4){
			_handler.post(new RunnableToast(this, R.string.errNameTooShort, true));
			return false;
		} else if (name.length() > 10){
			_handler.post(new RunnableToast(this, R.string.errNameTooLong, true));
			return false;
		} else if (pass.length() < 4){
			_handler.post(new RunnableToast(this, R.string.errPassTooShort, true));
			return false;
		} else if (pass.length() > 10){
			_handler.post(new RunnableToast(this, R.string.errPassTooLong, true));
			return false;
		}else if (!isHankakuOnly(name)){
			_handler.post(new RunnableToast(this, R.string.errNameNotHankaku, true));
			return false;
		} else if (name.getBytes()[name.length()-1] == ' '){
			_handler.post(new RunnableToast(this, R.string.errNameEndSpace, true));
			return false;
		} else if (!isHankakuOnly(pass)){
			_handler.post(new RunnableToast(this, R.string.errPassNotHankaku, true));
			return false;
		} else {
			//	判定OK　通信OK、ステータス変更
			_state = STATE.WAIT_ENTRY;
			_inputName = name;
			_inputPass = pass;
			//	入力を無効化し、接続中ダイアログを表示
			setViewEnable(false);
			showDlgConnecting();
			//	通信
			MsgMaker msg = new MsgMaker(Global.ID_ENTRY);
			// After the id, the payload is the name and then the password; the reply is read in
			// onReceive.
			msg.writeString(name);
			msg.writeString(pass);
			Debug.Log("メッセージ送信");
			sendMessage(msg.getBytes());
			return true;
		}
	}
	//	半角のみか判定
	public boolean isHankakuOnly(String str) {
		// Null or empty counts as half-width, though the length checks in entryName reject empty
		// input first.
		if (str == null || str.equals("")) return true;
		//正規表現
		String regex = "[^a-zA-Z0-9_ \\-]+";
		//パターン
		Pattern pat = Pattern.compile(regex);
		//マッチング
		if (pat.matcher(str).find()) {
			// Reached when any character falls outside letters, digits, underscore, space and
			// hyphen; "ab-1" passes and "ab.1" fails.
			return false;
		}
		return true;
	}
	//	ステータス
	private static enum STATE{INPUT, WAIT_ENTRY, END_ENTRY}
	//	入力可否の設定
	private void setViewEnable(boolean val){
		// Posted through the handler so callers off the UI thread can use it; the OK button is
		// toggled with setClickable, which leaves its enabled state alone.
		if (val) {
			_handler.post(new Runnable(){
				@Override
				public void run() {
					_btnOk.setClickable(true);
					_edtName.setEnabled(true);
					_edtPass.setEnabled(true);
				}
			});
		} else {
			_handler.post(new Runnable(){
				@Override
				public void run() {
					_btnOk.setClickable(false);
					_edtName.setEnabled(false);
					_edtPass.setEnabled(false);
				}
			});
		}
	}
}
