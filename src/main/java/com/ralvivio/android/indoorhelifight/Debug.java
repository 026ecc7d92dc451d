/*
 * Writes debug-level log lines only when Global.DEVELOP is set.
 */
package com.ralvivio.android.indoorhelifight;

import android.util.Log;

public class Debug {
	static void Log(String text){
		if (Global.DEVELOP){
			Log.d("▼▼▼▼▼", text);
		}
	}
}
