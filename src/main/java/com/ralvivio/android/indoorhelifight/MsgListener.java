/*
 * Receives a reply with its port, or the command id that timed out.
 */
package com.ralvivio.android.indoorhelifight;

public interface MsgListener {
	void onReceive(byte[] msg, int port);

	void onTimeout(short com);
}
