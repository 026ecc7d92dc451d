package com.ralvivio.android.indoorhelifight;

public interface Connecter {
	//	接続
	void open();
	//	切断
	void close();
	//	フラッシュ
	void flush();
	//	接続・送信
	byte[] connect(byte[] msg);
	//	接続・送信（再送なし）
	byte[] connectOnce(byte[] msg);
	//	送信
	Thread send(byte[] msg);
}
