/*
 * Keeps a fixed-size pool of particles and draws every enabled one as a camera-facing textured
 * square, in one batched triangle call. add fills the first free slot. update steps every non-null
 * slot. draw rebuilds the vertex, colour and texture-coordinate arrays each frame. maxNum bounds
 * both the number of live particles and the size of those arrays.
 */
package com.ralvivio.android.playing;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class ObjectParticle<T extends ParticleBase> {
	// 座標
	private Vector3 pos;

	// 向き
	private Quaternion quat;
	
	// テクスチャ
	private int texture; 
	
	// パーティクル
	private ParticleBase[] particles;
	
	// 描画バッファ
	private float[] vertices;
	private float[] colors;
	private float[] coords;

	private float[] matrix;
	private Vector3 offsetLT;
	private Vector3 offsetRT;
	private Vector3 offsetLB;
	private Vector3 offsetRB;
	
	private Vector3 workV;
	private Quaternion workQ;
	private float[] work;
	
	public ObjectParticle(int texture, int maxNum) {
		// パーティクル数
		this.particles = new ParticleBase[maxNum];
		
		pos = new Vector3(Vector3.ZERO);
		quat = new Quaternion(Quaternion.IDENTITY);
		
        // テクスチャの設定 
        this.texture = texture; 
		
		// 描画バッファ
		this.vertices = new float[maxNum * 3 * 6];
		this.colors   = new float[maxNum * 4 * 6];
		this.coords   = new float[maxNum * 2 * 6];

		// ワールド変換用行列バッファ
		matrix = new float[16]; 
		offsetLT = new Vector3(); 
		offsetRT = new Vector3(); 
		offsetLB = new Vector3(); 
		offsetRB = new Vector3(); 
		
		workV = new Vector3(); 
		workQ = new Quaternion();
		
		work = new float[4];
	}
	
	/**
	 * This returns the pool array itself, with null and disabled entries included.
	 */
	public ParticleBase[] access() {
		return particles;
	}
	
	// 更新
	public void update() {
		for(int i = 0; i < particles.length; i++) {
			if (particles[i] != null) {
				particles[i].update();
			}
		}
	}
	
	// パーティクル追加
	public boolean add(T val) {
		// The scan is first-fit. It stops at the first null or disabled slot, and it returns false
		// when every slot holds an enabled particle, so the new one is dropped.
		for(int i = 0; i < particles.length; i++) {
			// 未使用時
			if (particles[i] == null) {
				// An empty slot receives val.clone(). A disabled slot takes val's state through
				// set.
				particles[i] = val.clone();
				return true;
			}
			// 再利用
			if (particles[i].isEnable() == false) {
				particles[i].set(val);
				return true;
			}
		}
		return false;
	}
	
	// 描画
	public void draw(GL10 gl, Camera camera) {
		// カメラ
		workV.set(camera.getDirection());

		// theta is the camera's heading in the XZ plane and phi its elevation. Looking straight up
		// or down gives xz 0, so theta is 0 and phi is ±π/2.
		float xz = (float)Math.sqrt(workV._x * workV._x + workV._z * workV._z);
		float theta = (float)Math.atan2(workV._x, workV._z);
		float phi = (float)Math.atan2(workV._y, xz);

		// The rotation tips by phi about X and then turns by -theta about Y. It turns the square's
		// corners (±1, ±1, 0) to face the camera. The offsets are worked out once per frame and
		// shared by all particles.
		workQ.set(Quaternion.IDENTITY);
		workQ.rotateAxis(Vector3.X_ONE, phi);
		workQ.rotateAxis(Vector3.Y_ONE, -theta);

		// カメラに向けた四隅のオフセット
		offsetLT.set(-1, +1, 0);
		offsetRT.set(+1, +1, 0);
		offsetLB.set(-1, -1, 0);
		offsetRB.set(+1, -1, 0);
		offsetLT.mul(workQ);
		offsetRT.mul(workQ);
		offsetLB.mul(workQ);
		offsetRB.mul(workQ);

		int index1 = 0;
		int index2 = 0;
		int index3 = 0;
		int num = 0;
		for(int i = 0; i < particles.length; i++) {
			if (particles[i] != null) {
				if (particles[i].isEnable() == true) {
					// 座標
					float x = particles[i].pos._x;
					float y = particles[i].pos._y;
					float z = particles[i].pos._z;

					// 大きさ
					float size = particles[i].getSize();

					// 色
					particles[i].getColor(work);

					// 座標
					vertices[index1++] = offsetLT._x * size + x;
					vertices[index1++] = offsetLT._y * size + y;
					vertices[index1++] = offsetLT._z * size + z;
					vertices[index1++] = offsetRT._x * size + x;
					vertices[index1++] = offsetRT._y * size + y;
					vertices[index1++] = offsetRT._z * size + z;
					vertices[index1++] = offsetLB._x * size + x;
					vertices[index1++] = offsetLB._y * size + y;
					vertices[index1++] = offsetLB._z * size + z;
					
					vertices[index1++] = offsetRT._x * size + x;
					vertices[index1++] = offsetRT._y * size + y;
					vertices[index1++] = offsetRT._z * size + z;
					vertices[index1++] = offsetLB._x * size + x;
					vertices[index1++] = offsetLB._y * size + y;
					vertices[index1++] = offsetLB._z * size + z;
					vertices[index1++] = offsetRB._x * size + x;
					vertices[index1++] = offsetRB._y * size + y;
					vertices[index1++] = offsetRB._z * size + z;
	
					// 色
					for(int j = 0; j < 6; j++) {
						// All six vertices get the same RGBA from getColor.
						colors[index2++] = work[0];
						colors[index2++] = work[1];
						colors[index2++] = work[2];
						colors[index2++] = work[3];
					}
	
					// テクスチャ座標
					coords[index3++] = 0;
					coords[index3++] = 0;
					coords[index3++] = 1;
					coords[index3++] = 0;
					coords[index3++] = 0;
					coords[index3++] = 1;
					coords[index3++] = 1;
					coords[index3++] = 0;
					coords[index3++] = 0;
					coords[index3++] = 1;
					coords[index3++] = 1;
					coords[index3++] = 1;
					
					// 加算
					num++;
				}
			}
		}

		// 描画
		if (num > 0) {
			gl.glPushMatrix();

			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);

			// The buffers come from the full arrays, but only num * 6 vertices are drawn. Entries
			// past them, left from earlier frames, do not appear.
			final FloatBuffer polygonVertices = GraphicUtil.makeVerticesBuffer(vertices);
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, polygonVertices);
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
	
			final FloatBuffer polygonColors = GraphicUtil.makeColorsBuffer(colors);
			gl.glColorPointer(4, GL10.GL_FLOAT, 0, polygonColors);
			gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
	
			final FloatBuffer texCoords = GraphicUtil.makeCoordsBuffer(coords);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoords);
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	
			// num * 6 is the vertex count, two triangles for each live particle.
			gl.glDrawArrays(GL10.GL_TRIANGLES, 0, num * 6);
	
			// Client arrays and texturing are turned off again, so later drawing does not pick up
			// these pointers.
			gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
			gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

			gl.glDisable(GL10.GL_TEXTURE_2D);

			gl.glPopMatrix();
		}
	}
}
