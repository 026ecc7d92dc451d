/*
 * A sphere of centre and radius used for overlap tests. Each constructor goes through set, which
 * builds its own centre vector, and the default radius is 1. detectCollision compares the squared
 * centre distance with the squared sum of the radii.
 */
package com.ralvivio.android.playing;

public class CollisionSphere {
	private Vector3 pos;
	private float radius;
	
	public CollisionSphere() {
		set(Vector3.ZERO, 1.0f);
	};
	
	public CollisionSphere(float r) {
		set(Vector3.ZERO, r);
	}
	
	public CollisionSphere(Vector3 pos) {
		set(pos, 1.0f);
	}
	
	public CollisionSphere(Vector3 pos, float r) {
		set(pos, r);
	}
	
	public void set(Vector3 pos, float r) {
		this.pos = new Vector3(pos);
		radius = r;
	}
	
	public void setPos(Vector3 v) {
		this.pos.set(v);
	}
	
	public void setPos(float x, float y, float z) {
		this.pos.set(x, y, z);
	}
	
	/**
	 * Returns the internal vector itself, so changing it moves the sphere.
	 */
	public final Vector3 getPos() {
		return pos;
	}
	
	public void setRadius(float r) {
		radius = r;
	}

	public float getRadius() {
		return radius;
	}
	
	public boolean detectCollision(CollisionSphere sphere) {
		float x = pos._x - sphere.pos._x;
		float y = pos._y - sphere.pos._y;
		float z = pos._z - sphere.pos._z;
		// Squared values avoid a square root, and touching spheres count as colliding. Radii 1 and
		// 2 with centres 3 apart give 9 <= 9, which is true.
		float dis2 = x * x + y * y + z * z;
		float r = radius + sphere.radius;
		float r2 = r * r;
		
		if(dis2 <= r2) {
			return true;
		}
		
		return false;
	}
}
