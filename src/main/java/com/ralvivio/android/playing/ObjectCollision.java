/*
 * Gives a model object a sphere for hit tests. The sphere starts at the object's position with
 * radius 1. Callers can change the radius. They call updateCollision after moving pos, then
 * detectCollision tests it against another object's sphere.
 */
package com.ralvivio.android.playing;

/***************************************************
 *
 * 当たり判定付きオブジェクトモデルクラス
 */
public class ObjectCollision extends ObjectModel {
	/**
	 * Field initializers run after the superclass constructor, so pos is already set here.
	 */
	private CollisionSphere collision = new CollisionSphere(pos, 1.0F);

	public ObjectCollision() { 
		super(null, Vector3.ZERO, Quaternion.IDENTITY); 
	}
	public ObjectCollision(ResModel model) { 
		super(model, Vector3.ZERO, Quaternion.IDENTITY); 
	}
	public ObjectCollision(ResModel model, Vector3 pos) {
		super(model, pos, Quaternion.IDENTITY); 
	}
	public ObjectCollision(ResModel model, Vector3 pos, Quaternion quat) {
		super(model, pos, quat); 
	}
	public void setCollisionRadius(float val) { collision.setRadius(val); } 
	/**
	 * Call this after pos changes so the sphere is tested at the current position.
	 */
	public void updateCollision() {
		collision.setPos(pos);
	}
	public boolean detectCollision(ObjectCollision obj) {
		return collision.detectCollision(obj.collision);
	}
}
