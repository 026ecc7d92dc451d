/*
 * A launch screen with no UI of its own: on creation it opens LoginActivity when a saved account
 * loads, otherwise EntryActivity, and then finishes itself so Back does not return here.
 * toTestActivity opens TestActivity instead.
 */
package com.ralvivio.android.indoorhelifight;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class IndoorHeliFightActivity extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//	通常アクティビティ
		toNormalActivity();
		finish();
	}
	
	//	通常アクティビティ
	public void toNormalActivity(){
		//	アカウントがセーブされていたらログイン画面へ。なければ登録画面へ。
        AccountData account = new AccountData();
        Intent intent;
        if (account.load(this)) intent = new Intent(this, LoginActivity.class);
        else					  intent = new Intent(this, EntryActivity.class);
        startActivityForResult(intent, 0);
	}
	//	テストアクティビティ
	public void toTestActivity(){
        Intent intent = new Intent(this, TestActivity.class);
        startActivityForResult(intent, 0);
	}
}
