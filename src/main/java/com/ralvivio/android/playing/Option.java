/*
 * Keeps the game's settings as shared static fields that the rest of the package reads and writes
 * directly. setLevel rebuilds the physics tuning: it restores the reset() defaults, switches to
 * PLAY and applies per-level overrides. At level 2 it also derives the rotation rates and
 * propeller power from the four *_b_val percentages. save and load store only the user's choices
 * (field, control mode, zoom, 3D flag, balance values, model and flight mode) in one fixed order,
 * so the physics values always come from setLevel.
 */
package com.ralvivio.android.playing;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class Option {

	/**
	 * Picks the private file "option<N>.dat", so different numbers keep separate saved settings.
	 */
	public static int optionNo = 0;
	
	public static MODE mode  = MODE.PLAY;
	public static int ctrl = 0;// 0:3D, 1:2D 2:3Dno trim
	public static int zoom = 0;
	public static boolean saveRotate = false;
	public static boolean lockZRot = false;
	public static float rudder = 1.0f;// 補正比
	public static float aileron = 0.0f;
	public static float elevator = 0.0f;
	public static float gravity = 0.015f;
	public static float rotX = 2.f;
	public static float rotY = 7.5f;
	public static float rotZ = 1.5f;// ラジコンの旋回レートにしてみたもの
	public static float propeller = 0.03f;
	public static float flatX = 0.005f;
	public static float flatZ = 0.01f;
	public static float slide = 0.001f;// 前進⇔後進の最高速
	public static float frictionAir = 0.02f;
	public static float frictionProp = 0.01f;
	public static float fallSpeed = 0.08f;
	public static int f_level = 0;
	/**
	 * Reachable only through setIdleUp/isIdleUp; reset() clears it, and together with model it
	 * chooses between autopilot and 3D mode.
	 */
	private static boolean idle_up = false;
	public static int fieldType = 1;
	public static int ctrlMode = 0;
	public static int model = 0;
	public static int flightMode = 1;
	/**
	 * Saved copy of the 3D choice; setLevel copies it into idle_up only at level 2.
	 */
	public static boolean save_idle_up = false;
	/**
	 * Balance percentages where 100 keeps the base rate; setLevel turns them into rates.
	 */
	public static int ail_b_val = 100;
	public static int ele_b_val = 100;
	public static int thr_b_val = 100;
	public static int rud_b_val = 100;
	public static boolean setting_change = false;
	

	/**
	 * Leaves zoom, model, balance values and save_idle_up alone; the POS_LOCK mode set here is
	 * replaced by PLAY whenever setLevel calls this.
	 */
	public static void reset() {
		mode = MODE.POS_LOCK;
		ctrl = 2;
		saveRotate = false;
		lockZRot = false;// 回転姿勢を持続させずロックするフラグ
		rudder = 1.0f;// 補正比
		aileron = 0.0f;
		elevator = 0.0f;
		gravity = 0.005f;
		rotX = 1.f;
		rotY = 3.f;
		rotZ = 1.f;// ラジコンの旋回レートにしてみたもの
		propeller = 0.008f;
		flatX = 0.02f;
		flatZ = 0.02f;
		slide = 0.001f;// 前進⇔後進の最高速
		frictionAir = 0.02f;
		frictionProp = 0.01f;
		fallSpeed = 0.04f;
		idle_up = false;
	}
	
	/**
	 * Needs both idle_up and model 1, while is3DMode needs idle_up with any other model, so at
	 * most one of the two is true.
	 */
	public static boolean isAutoPilotEnable() {
		return (idle_up && isQuadRoter() );
	}
	
	public static boolean is3DMode() {
		return (idle_up && !isQuadRoter());
	}
	
	public static boolean isQuadRoter() {
		if ( model == 1 ) return true;
		else return false;
	}
	
	public static boolean isIdleUp() {
		return idle_up;
	}

	public static void setIdleUp(boolean val) {
		idle_up = val;
	}

	/**
	 * Levels other than 0 and 2 keep the reset() values in PLAY mode, and only level 2 brings
	 * idle_up back after reset() has cleared it.
	 */
	public static void setLevel(int level) {
		f_level = level;
		reset();
		mode = MODE.PLAY;
		
		if ( level == 0 ) {
			lockZRot = true;
		}
		
		if ( level == 2 ) {
			ctrl = 0;// 0:3D, 1:2D
			flatX = 0.01f;
			flatZ = 0.01f;
			// Above 100 each point adds 2% to the base rate and below 100 each point removes 1.2%:
			// 150 gives rotX 2.0, 50 gives 0.4, and 100 gives 1.0 from either branch, while values
			// below about 17 give a negative rate.
			if( ele_b_val > 100 ) {
				rotX = (float)(1.0f * ( 100.0 + 2*(ele_b_val-100.0) )/100.0);
			}
			else {
				rotX = (float)(1.0f * (100.0-(100.0f-ele_b_val)*1.2 )/100.0);
			}
			
			if( rud_b_val > 100 ) {
				rotY = (float)(4.0f * ( 100.0 + 2*(rud_b_val-100.0) )/100.0);
			}
			else {
				rotY = (float)(4.0f * (100.0-(100.0f-rud_b_val)*1.2 )/100.0);
			}
			
			if( ail_b_val > 100 ) {
				rotZ = (float)(1.0f * ( 100.0 + 2*(ail_b_val-100.0) )/100.0);
			}
			else {
				rotZ = (float)(1.0f * (100.0-(100.0f-ail_b_val)*1.2)/100.0);
			}
			
			// Throttle loses only 0.6% per point below 100, so thr_b_val 50 gives 0.01 × 0.7 =
			// 0.007.
			if( thr_b_val > 100 ) {
				propeller = (float)(0.01f * ( 100.0 + 2*(thr_b_val-100.0) )/100.0);
			}
			else {
				propeller = (float)(0.01f * (100.0-(100.0f-thr_b_val)*0.6)/100.0);
			}
			idle_up = save_idle_up;
			
			
		}
	}
	
	enum MODE {
		PLAY,
		POS_LOCK,
		XZ_LOCK,
		Y_LOCK,
	}
	/**
	 * Returns true only when every write and both closes succeed; an IOException is swallowed and
	 * leaves false.
	 */
	public static boolean save(Context context) {
		boolean ret = false;
		try (FileOutputStream outFile = context.openFileOutput("option" + optionNo + ".dat", Context.MODE_PRIVATE);
				ObjectOutputStream outObj = new ObjectOutputStream(outFile)) {
			outObj.writeInt(fieldType);
			outObj.writeInt(ctrlMode);
			outObj.writeInt(zoom);
			outObj.writeBoolean(save_idle_up);
			// Placeholder int that keeps the layout in step with load, which skips it at the same
			// position.
			outObj.writeInt(0);
			outObj.writeInt(ail_b_val);
			outObj.writeInt(ele_b_val);
			outObj.writeInt(thr_b_val);
			outObj.writeInt(rud_b_val);
			outObj.writeInt(model);
			outObj.writeInt(flightMode);
			
			// Closed here as well, so a failed flush leaves ret false.
			outObj.close();
			outFile.close();
			ret = true;
		} catch (IOException e) {
			
		}
		return ret;
	}

	/**
	 * Reads must follow save's exact order; a missing or short file returns false, but fields read
	 * before the failure keep their new values.
	 */
	public static boolean load(Context context) {
		boolean ret = false;
		try (FileInputStream inFile = context.openFileInput("option" + optionNo + ".dat");
				ObjectInputStream inObj = new ObjectInputStream(inFile)) {
			fieldType = inObj.readInt();
			ctrlMode = inObj.readInt();
			zoom = inObj.readInt();
			save_idle_up = inObj.readBoolean();
			inObj.readInt();// unused slot
			ail_b_val = inObj.readInt();
			ele_b_val = inObj.readInt();
			thr_b_val = inObj.readInt();
			rud_b_val = inObj.readInt();
			model = inObj.readInt();
			flightMode = inObj.readInt();
			ret = true;
			
		} catch (IOException e) {
				
		}
		return ret;
	}
}
