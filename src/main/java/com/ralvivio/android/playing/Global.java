/*
 * Static holder that passes a GL10 handle between modules.
 */
package com.ralvivio.android.playing;

import javax.microedition.khronos.opengles.GL10;

/**
 * プログラムモジュール間での受け渡し用
 */
public class Global {
	public static GL10 gl;
}
