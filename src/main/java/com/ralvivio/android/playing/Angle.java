/*
 * Static helpers that convert float angles between degrees and radians, computing with Math.PI in
 * double and then narrowing to float.
 */
package com.ralvivio.android.playing;

public class Angle {
	/**
	 * 角度をラジアンに変換する
	 */
	public static float toRad(float deg) {
		return (float)(deg / 180.0f * Math.PI);
	}
	/**
	 * ラジアンを角度に変換する
	 */
	public static float toDeg(float rad) {
		return (float)(180.0f * rad / Math.PI);
	}
}
