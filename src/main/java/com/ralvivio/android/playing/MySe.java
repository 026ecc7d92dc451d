/*
 * Wraps a SoundPool of up to four streams with one-shot fall and hit sounds and three looping
 * sounds whose stream ids are kept, so later play calls resume instead of restarting. An id of 0
 * means no stream, which is also what play returns if the sample is not loaded yet, so the next
 * call tries again. setEnable(false) halts the loops.
 */
package com.ralvivio.android.playing;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.ralvivio.android.indoorhelifight.R;

public class MySe {

	public MySe(Context context) {
		mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		mSndMotor = mSoundPool.load(context, R.raw.rc_heli, 1);
		mSndFall = mSoundPool.load(context, R.raw.bomb00, 1);
		mIdMotor = 0;
		mSndShock = mSoundPool.load(context, R.raw.hit_f00, 1);
				mIdShock = 0;
		mSndShockOnce = mSoundPool.load(context, R.raw.hit_w01, 1);
	    mIdShot=0;
		mSndShot = mSoundPool.load(context, R.raw.shot01, 1);
		enable = true;
	}

	public void playFall() {
		if(enable)mSoundPool.play(mSndFall, 1f, 1f, 2, 0, 1f);
	}

	public void playMotor(float  rate) {//ピッチ変更
		if(enable){
			// rate only takes effect on the first play; a resumed stream keeps its rate until
			// setMotorRate.
			if (mIdMotor == 0) {
				mIdMotor = 
				mSoundPool.play(
				mSndMotor, 0.1f, 0.1f, 4,
				-1, // loop forever
				rate// rate
						);
			} else {
				mSoundPool.resume(mIdMotor);
			}
		}
	}

	public void stopMotor() {
		if (mIdMotor != 0) {
			mSoundPool.pause(mIdMotor);
		}
	}
	public void setMotorRate(float  rate) {//ピッチ変更
		if (mIdMotor != 0) {
			mSoundPool.setRate(mIdMotor, rate);
		}
	}

	public void playShock() {
		if(enable){
			if (mIdShock == 0) {
				mIdShock = mSoundPool.play(mSndShock, 1f, 1f, 2, -1, 1f);
			} else {
				mSoundPool.resume(mIdShock);
			}
		}
	}

	public void stopShock() {
		if (mIdShock != 0) {
			mSoundPool.pause(mIdShock);
		}
	}

	public void playShockOnce() {
		if(enable)mSoundPool.play(mSndShockOnce, 1f, 1f, 3, 0, 1f);
	}

	public void playShot() {
		if(enable){
			if (mIdShot == 0) {
				mIdShot = mSoundPool.play(mSndShot, 1f, 1f, 0, -1, 1f);
			} else {
				mSoundPool.resume(mIdShot);
			}
		}
	}

	public void stopShot() {
		if (mIdShot != 0) {
			// Unlike the motor and shock, the shot is stopped and its id cleared, so the next
			// playShot starts a new stream.
			mSoundPool.stop(mIdShot);
			mIdShot=0;
		}
	}
	public void pauseShot() {
		if (mIdShot != 0) {
			mSoundPool.pause(mIdShot);
		}
	}

	public void setEnable(boolean val){
		enable= val;
		// Only disabling acts here; enabling again does not resume the paused loops.
		if(enable==false){
			stopMotor();
			stopShock();
			pauseShot();
		}
	}
	private boolean enable;
	
	private SoundPool mSoundPool;
	private int mSndMotor;
	private int mIdMotor;

	private int mSndFall;

	private int mSndShock;
	private int mIdShock;

	private int mSndShockOnce;
	private int mSndShot;
	private int mIdShot;
}
