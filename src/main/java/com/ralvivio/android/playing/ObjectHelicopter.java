/*
 * Steps a helicopter's flight once per call of update, driven by four stick values. Each step
 * first turns the attitude quaternion quat around its own body axes. It then eases pitch and roll
 * back toward level. Next it builds an acceleration from thrust along the body's up axis, gravity
 * and propeller drag, adds that into vel and then into pos, and clamps the height between the
 * ground level and the given ceiling. There is no time step, so every value acts once per call,
 * and the axis, work and workQ fields are scratch storage reused each step. init resets position,
 * motion and heading before a flight.
 */
package com.ralvivio.android.playing;

/***************************************************
 *
 * ヘリコプタ操作クラス
 */
public class ObjectHelicopter extends ObjectCollision {
	private Vector3 gravity = new Vector3(0.0F, -Option.gravity, 0.0F);
	public Vector3 vel = new Vector3(0.0F, 0.0F, 0.0F);
	private Vector3 acc = new Vector3(0.0F, 0.0F, 0.0F);

	private Vector3 axisX = new Vector3(Vector3.X_ONE);
	private Vector3 axisY = new Vector3(Vector3.Y_ONE);
	private Vector3 axisZ = new Vector3(Vector3.Z_ONE);

	/**
	 * The rotation rates are in degrees per call and are scaled by the stick value in update.
	 */
	private float rotX = Option.rotX * 1.0F; 
	private float rotY = Option.rotY * 1.0F; 
	private float rotZ = Option.rotZ * 1.0F;
	private float propeller = Option.propeller * 1.0F;
	private float flatZ = Option.flatZ; 
	private float flatX = Option.flatX; 
	private float slide = Option.slide; 

	private float frictionAir = Option.frictionAir; 
	private float frictionProp = Option.frictionProp; 
    
	/**
	 * isFall compares the downward speed against this threshold.
	 */
	private float fallSpeed = Option.fallSpeed * Define.BASE;

	private Vector3 work = new Vector3();
	private Quaternion workQ = new Quaternion();

	/**
	 * lh turns about the body Y axis, lv about X, rh about Z, and rv sets thrust. shiel_height is
	 * the highest y the craft may reach.
	 */
	public void update(float lh, float lv, float rh, float rv, float shiel_height) {
		// ----+ 姿勢修正 +--------------------------------------------+---
		//
		//	　Y軸周りの回転
		//
		// 訳あって、履歴を保存
		if (Option.saveRotate == true) {
			// The rotation is saved so that the stick turns of this step can be undone below.
			workQ.set(quat);
		}
		// 本体の座標に合わせて回転軸を算出
        axisY.set(Vector3.Y_ONE).mul(quat);
        // 回転軸周りで回転
        quat.rotateAxis(axisY, Angle.toRad(rotY * lh));
		
		//
		//	　X軸周りの回転
		//
        // 本体の座標に合わせて回転軸を算出
        axisX.set(Vector3.X_ONE).mul(quat);
        // 回転軸周りで回転
        quat.rotateAxis(axisX, Angle.toRad(-rotX * lv));
        
		//
		//	　Z軸周りの回転
		//
        // 本体の座標に合わせて回転軸を算出
        if (Option.lockZRot == false) {
	        axisZ.set(Vector3.Z_ONE).mul(quat);
	        // 回転軸周りで回転
	        quat.rotateAxis(axisZ, Angle.toRad(-rotZ * rh));
        }
        
        // 逆さまの時は補正しない(リアルっぽく)
		if (Option.saveRotate == true) {
			work.set(0.0F, 1.0F, 0.0F).mul(quat);
			// cos 60° is 0.5. If the body's up axis has a world y below 0.5, the body is tipped
			// more than 60° from upright, and all the stick rotation of this step is undone.
			if (work._y < Math.cos(Angle.toRad(60.0F)) ) {
				quat.set(workQ);
			}
		}


		// ----+ 姿勢制御 +--------------------------------------------+---
		//
		//	　Y軸周りの回転（X軸方向）
		//
		float ratio1 = (1.0F - Math.abs(lv) ); 
		// 本体の座標に合わせて回転軸を算出
		axisZ.set(Vector3.Z_ONE).mul(quat);
		// 0除算の防止
		if (axisZ._y != 0) {
	        axisX.set(Vector3.X_ONE).mul(quat); 
	        axisY.set(Vector3.Y_ONE).mul(quat); 
	
			// This vector is horizontal and at right angles to axisX, since its dot product with
			// axisX cancels to zero. Dividing by axisZ._y only scales it and may flip its sign.
			// normalize removes the scale, and the two signed candidates x1 and x2 cover the flip.
			// Each atan2 measures, in the body's Y–Z plane, the pitch needed to bring the nose
			// level.
			work.set( 
					-axisX._z / axisZ._y,
					0,
					axisX._x / axisZ._y 
				);
			work.normalize();
	
			float x1 = (float)Math.atan2(Vector3.Dot(work, axisY), Vector3.Dot(work, axisZ));
			work._x *= -1;
			work._z *= -1;
			float x2 = (float)Math.atan2(Vector3.Dot(work, axisY), Vector3.Dot(work, axisZ));
	
			// 回転量が小さい方になる解を選択
			if (Option.isIdleUp() == true) {
				// ratio1 is 1 - |lv|, so with no pitch stick the full flatX share of the angle is
				// applied, and at full stick (|lv| = 1) no levelling happens. Idle-up takes the
				// candidate with the smaller angle.
				if (Math.abs(x1) < Math.abs(x2)) {
					quat.rotateAxis(axisX, flatX * x1 * ratio1);
				}
				else {
					quat.rotateAxis(axisX, flatX * x2 * ratio1);
				}
			}
			else {
				 // 自動中立
				workQ.set(quat).rotateAxis(axisX, flatX * x1 * ratio1);
				// Otherwise each candidate is tried on a copy in workQ. The one that leaves the
				// body's up axis higher (a larger world y) is applied, so levelling favours
				// upright over inverted.
				work.set(Vector3.Y_ONE).mul(workQ);
				float o1 = work._y;

		        workQ.set(quat).rotateAxis(axisX, flatX * x2 * ratio1);
				work.set(Vector3.Y_ONE).mul(workQ);
				float o2 = work._y;

		        if (o1 > o2) {
		        	quat.rotateAxis(axisX, flatX * x1 * ratio1);
		        }
		        else {
					quat.rotateAxis(axisX, flatX * x2 * ratio1);
		        }
			}
		}
        
		//
		//	　Z軸周りの回転（Y軸方向）
		//
		if (Option.f_level == 0 || Option.f_level == 3) {
			// In levels 0 and 3, roll levelling always runs at full strength. In the others it
			// weakens with roll stick, as pitch levelling does.
			ratio1 = 1.0f;
		} else {
			ratio1 = (1.0f - Math.abs(rh) );
		}
		// 本体の座標に合わせて回転軸を算出
		axisX.set(Vector3.X_ONE).mul(quat); 
		// 0除算の防止
		if (axisX._y != 0) {
	        axisY.set(Vector3.Y_ONE).mul(quat); 
	        axisZ.set(Vector3.Z_ONE).mul(quat); 
	
			// This is the same construction as for pitch, with the X and Z roles swapped. The
			// vector is horizontal and at right angles to axisZ, and the angle is measured in the
			// body's Y–X plane and applied about axisZ with its sign negated.
			work.set( 
					-axisZ._z / axisX._y,
					0,
					axisZ._x / axisX._y 
				);
			work.normalize();
	
			float x1 = (float)Math.atan2(Vector3.Dot(work, axisY), Vector3.Dot(work, axisX));
			work._x *= -1;
			work._z *= -1;
			float x2 = (float)Math.atan2(Vector3.Dot(work, axisY), Vector3.Dot(work, axisX));
	
			// 回転量が小さい方になる解を選択
			if (Option.isIdleUp() == true) {
				if (Math.abs(x1) < Math.abs(x2)) {
					quat.rotateAxis(axisZ, -(flatZ * x1 * ratio1));
				}
				else {
					quat.rotateAxis(axisZ, -(flatZ * x2 * ratio1));
				}
			}
			else {
				 // 自動中立
				workQ.set(quat).rotateAxis(axisZ, -(flatZ * x1 * ratio1));
				work.set(Vector3.Y_ONE).mul(workQ);
				float o1 = work._y;

		        workQ.set(quat).rotateAxis(axisZ, -(flatZ * x2 * ratio1));
				work.set(Vector3.Y_ONE).mul(workQ);
				float o2 = work._y;

		        if (o1 > o2) {
		        	quat.rotateAxis(axisZ, -(flatZ * x1 * ratio1));
		        }
		        else {
					quat.rotateAxis(axisZ, -(flatZ * x2 * ratio1));
		        }
			}
		}


		// ----+ 加速度算出 +-------------------------------------------+---
		// 動力による加速
		acc.set(Vector3.ZERO);

		// スティック処理
		if (Option.is3DMode()) {
			// This maps 0..1 to -1..1. For example, 0.5 gives 0 and 0.25 gives -0.5, so thrust can
			// push along the body's down direction.
			rv = 2.0F * rv - 1.0F;
		}

		// Thrust is set in body space along Y, then turned into world space by quat.
		acc.set(0.0F, propeller * rv, 0.0F);
		acc.mul(quat);

		// 重力による加速
		acc.add(gravity);

		// 空気/プロペラによる減速：加速度で考慮
		if (true) {
			// Propeller drag applies only above half throttle. It opposes the velocity component
			// along the body's up axis. For example, with that component at 0.2 and frictionProp
			// at 0.1, it adds -0.02 along the up axis.
			if (rv > 0.5) {
				axisY.set(Vector3.Y_ONE).mul(quat);
				work.set( axisY );
				work.mul( Vector3.Dot(vel, axisY) * -frictionProp );
				acc.add(work);
			}
		}

        // 地面にいるとき
		if (pos._y <= Define.HELI_HEIGHT) {
			// On the ground, horizontal acceleration is dropped, so existing horizontal speed only
			// decays through frictionAir.
			acc._x = 0.0F; 
			acc._z = 0.0F; 
		}
        // 障害物にいるとき
		if (pos._y >= shiel_height) {
			// The same rule holds at or above the ceiling.
			acc._x = 0.0F; 
			acc._z = 0.0F; 
		}
		
		
		// ----+ 速度算出 +-------------------------------------------+---
		vel.add(acc);

		// 空気抵抗：速度で考慮
		if (true) {
			// Each call keeps 1 - frictionAir of the speed. For example, 0.02 keeps 98%.
			vel.mul(1.0f - frictionAir);
		}


		// ----+ 位置算出 +-------------------------------------------+---
		pos.add(vel);

		// 地面判定
		if (pos._y <= Define.HELI_HEIGHT) {
			// The ground is checked before the ceiling. If shiel_height is below HELI_HEIGHT, the
			// ceiling value is the one that stays.
			pos._y = Define.HELI_HEIGHT;
			vel._y = 0.0F;
		}
		// 障害物
		if (pos._y >= shiel_height) {
			pos._y = shiel_height;
			vel._y = 0.0F;
		}

		// 座標系更新
		updateCollision();
	}

	public void init(Vector3 start) { 
		// スタート地点に移動
	    pos._x = start._x;
	    pos._y = start._y;
	    pos._z = start._z;

		// 速度クリア
		vel.set(Vector3.ZERO);
		// 加速度クリア
		acc.set(Vector3.ZERO);
		// 回転角クリア
		quat.set(1.0F, 0.0F, 0.0F, 0.0F);
		// The rotation is reset, then turned 180° about world Y for the starting heading.
		quat.rotateAxis(Vector3.Y_ONE, Angle.toRad(180.0F));
	}
	
	/**
	 * These getters return the live scratch vectors, not copies. Their values are whatever update
	 * last wrote into them.
	 */
	public final Vector3 getAxisZ() {
		return axisZ;
	}
	
	public final Vector3 getAxisY() {
		return axisY;
	}

	/**
	 * This is true when the object is moving down faster than fallSpeed. For example, with a
	 * fallSpeed of 0.1, a vel._y of -0.15 counts as falling.
	 */
	public boolean isFall() {
		return Vector3.Dot(vel, Vector3.Y_ONE) < -fallSpeed;
	}
}
