/*
 * Simulates a balloon tied by a string. Each update spins it about Y and builds an acceleration
 * from upward gravity and wind drag. It then cancels motion along a taut string, damps velocity,
 * moves the balloon and refreshes collision. Its life picks which model from mdls is shown, and
 * draw adds the string as a line from just below the balloon to the root.
 */
package com.ralvivio.android.playing;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class ObjectBalloon extends ObjectCollision{
	public ObjectBalloon(int balloonId, ResModel[] mdls) {
		id = balloonId;
		this.mdls = mdls;
		
		// setLife indexes mdls, so mdls needs Define.LIFE_MAX + 1 entries.
		setLife(Define.LIFE_MAX);
		
		gravity = new Vector3(0.0f, 0.003f, 0.0f);
		vel = new Vector3(0.0f, 0.0f, 0.0f);
		acc = new Vector3(0.0f, 0.0f, 0.0f);		
		wind = new Vector3(0.01f, 0.0f, 0.0f);
		stringRoot = new Vector3(0.0f, 0.0f, 0.0f);
		stringLen = 13.636364f;
		frictionAir = 0.03f;
		stringDir = new Vector3();
		work = new Vector3();
		stringVertices = new float[6];
		
		setCollisionRadius(1.0f);
	}

	public void update() {
		quat.rotateAxis(Vector3.Y_ONE, Angle.toRad(0.5f));

		// 加速度を求める
		acc.set(Vector3.ZERO);

		// 重力を加算
		acc.add(gravity);

		// 風を加算
		if (wind.equal(Vector3.ZERO) == false) {
			// Pushes toward the wind speed along its direction: with wind (0.01,0,0) and no
			// velocity, a = 0.01 × 0.03 = 0.0003, and once velocity along the wind reaches 0.01
			// the push is zero.
			work.set(wind).normalize();
			float windPow = wind.length();
			float velPow = Vector3.Dot(vel, work);
			float a = (windPow - velPow) * frictionAir;
			work.mul(a);
			acc.add(work);
		}

		// 紐の位置から伸びる方向を求める
		Vector3.Sub(stringDir, pos, stringRoot);
		float len = stringDir.length();
		// Only a taut string acts: it removes the acceleration and velocity components along the
		// string and pulls back the overshoot, all before velocity is updated; e.g. len 13.9
		// against 13.6 pulls 0.3 back.
		if (len >= stringLen) {
			stringDir.normalize();
			
			// 紐の伸び方向に向かう成分を打ち消す P = (A・B)/|B|
			Vector3.Mul(work, stringDir, Vector3.Dot(acc, stringDir));
			acc.sub(work);
			
			// 紐の伸び方向に向かう速度を打ち消す
			Vector3.Mul(work, stringDir, Vector3.Dot(vel, stringDir));
			acc.sub(work);

			// めり込んでいる分を打ち消す
			Vector3.Mul(work, stringDir, len - stringLen);
			acc.sub(work);
		}
		
		// 速度を反映
		vel.add(acc);
		
		// 空気抵抗で減速
		vel.mul(1.0f - frictionAir);
		
		// 位置に反映
		pos.add(vel);
		
		updateCollision();
	}
	
	@Override
	public void draw(GL10 gl) {
		super.draw(gl);
		
		gl.glDisable(GL10.GL_TEXTURE_2D);
		// The line starts SIZE below the balloon center and ends at the root, and its six floats
		// key their own vertex pool buffer.
		stringVertices[0] = pos._x; stringVertices[1] = pos._y-SIZE; stringVertices[2] = pos._z;
		stringVertices[3] = stringRoot._x; stringVertices[4] = stringRoot._y; stringVertices[5] = stringRoot._z;
		FloatBuffer polygonVertices = GraphicUtil.makeVerticesBuffer(stringVertices);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, polygonVertices);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDrawArrays(GL10.GL_LINES, 0, 2);
	}
	
	public void init(float x, float y, float z,  float rootX, float rootY, float rootZ, float stringLen) {
		pos.set(x, y, z);
		vel.set(Vector3.ZERO);
		acc.set(Vector3.ZERO);
		
		quat.set(1.0f, 0.0f, 0.0f, 0.0f);
		
		stringRoot.set(rootX, rootY, rootZ);
		this.stringLen = stringLen;
	}
	
	public void setWind(Vector3 val) {
		wind.set(val);
	}
	
	public int getId() {
		return id;
	}
	
	public Vector3 getRootPos() {
		return stringRoot;
	}
	
	public float getStringLen() {
		return stringLen;
	}
	
	public int getLife() {
		return life;
	}
	
	public void setLife(int val) {
		// Clamps to [0, LIFE_MAX] before indexing mdls, so e.g. -3 becomes 0.
		life = Math.max(0, Math.min(val, Define.LIFE_MAX));
		super.setModel(mdls[life]);
	}
	
	private int life;
	private int id;
	private Vector3 gravity;
	private Vector3 vel;
	private Vector3 acc;
	private Vector3 wind;
	private Vector3 stringRoot;
	private float stringLen;
	private float frictionAir;
	private Vector3 stringDir;
	private Vector3 work;
	private float[] stringVertices;
	private ResModel[] mdls;
	
	private static final float SIZE = 0.5f;
}
