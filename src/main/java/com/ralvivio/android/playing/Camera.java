/*
 * Holds a look-at camera (position, target and up vector) plus perspective settings, and hands
 * them to OpenGL ES. The distance and rotate methods rebuild a direction from position and target,
 * transform it, and write the result back through setPosition or setTarget. Getters return new
 * vectors, so callers can change those results without moving the camera. beginView sets the
 * projection, pushes the modelview matrix and applies gluLookAt; endView must follow it to pop
 * that matrix and turn depth testing off again. _work is scratch space shared by getDistance,
 * getDirection and calQuaternion, so each of these overwrites it.
 */
package com.ralvivio.android.playing;

import android.opengl.GLU;

import javax.microedition.khronos.opengles.GL10;

public class Camera {
	private Vector3 _position;	// カメラ位置
	private Vector3 _target;	// カメラターゲット座標
	private Vector3 _up;		// カメラ上方向ベクトル
	private float _fov;			// 縦方向視野角(Radian)
	private float _aspect;		// アスペクト比
	private float _near;		// 近クリッピング面の設定値
	private float _far;			// 遠クリッピング面の設定値

	/**
	 * Scratch vector; its contents are only meaningful right after the method that wrote it.
	 */
	private Vector3 _work;
	public Camera() {
		init(Vector3.ZERO, Vector3.Z_ONE);
	}
	public Camera(Vector3 pos, Vector3 target) {
		init(pos,target);
	}
	public void init(Vector3 pos, Vector3 target) {
		// Fresh Vector3 objects are built from the arguments, so later set calls change these
		// objects and not the caller's.
		_position = new Vector3(pos);
		_target = new Vector3(target);
		_up = new Vector3(Vector3.Y_ONE);
		// The field of view is kept in radians: 45 degrees becomes about 0.785. The aspect ratio
		// starts at 1.5, and the clip planes at 1 and 200.
		_fov = Angle.toRad(45.0f);
		_aspect = 1.5f;
		_near = 1.0f;
		_far = 200.0f;
		_work = new Vector3();
	}
	// カメラ位置とターゲットの距離を取得
	public float getDistance() {
		return Vector3.Sub(this._work, getPosition(), getTarget()).length();
	}
	public void setPositionDistance(float dis) {
		// Keeps the target fixed and moves the position back along the view direction, so position
		// = target - dir*dis. For example, with the target at (0,0,10), the position at the origin
		// and dis 4, the position becomes (0,0,6).
		Vector3 dir = getDirection();
		dir.mul(dis);
		setPosition(getTarget().sub(dir));
	}
	public void addPositionDistance(float add) {
		setPositionDistance(getDistance() + add);
	}
	public void setTargetDistance(float dis) {
		// Keeps the position fixed and puts the target at position + dir*dis.
		Vector3 dir = getDirection();
		dir.mul(dis);
		setTarget(getPosition().add(dir));
	}
	public void addTargetDistance(float add) {
		setTargetDistance(getDistance() + add);
	}
	public Vector3 getDirection() {
		// The difference goes target minus position, so the result is the unit view direction,
		// returned as a new vector.
		Vector3.Sub(this._work, this._target, this._position);
		this._work.normalize();
		return new Vector3(this._work);
	}
	/**
	 * カメラの方向角(ラジアン)を取得
	 */
	public float getAngleX() {
		final Vector3 xyz = getTarget().sub(getPosition());
		// Angle of the view vector in the YZ plane, measured from +Z toward +Y. A view vector of
		// (0,1,1) gives pi/4.
		return (float)Math.atan2(xyz._y, xyz._z);
	}
	public float getAngleY() {
		final Vector3 xyz = getTarget().sub(getPosition());
		return (float)Math.atan2(xyz._z, xyz._x);
	}
	public float getAngleZ() {
		final Vector3 xyz = getTarget().sub(getPosition());
		return (float)Math.atan2(xyz._y, xyz._x);
	}
	/**
	 * カメラの位置(バーチカル入力値)を回転
	 * @param r (ラジアン)縦回転量
	 */
	public void rotatePositionVertical(float r) {
		// dir points from the target to the position. Crossing it with _up gives a horizontal
		// axis, so rotating about that axis swings the position up or down around the target. dir
		// must not be parallel to _up, because the cross product would then have zero length.
		Vector3 dir = new Vector3(this._position);
		dir.sub(this._target);
		Vector3 axis = new Vector3();
		Vector3.Cross(axis, dir, this._up);
		Quaternion quat = new Quaternion();
		Quaternion.RotationAxis(quat, axis, r);
		dir.mul(quat);
		this.setPosition(dir.add(this._target));
	}
	/**
	 * カメラの位置(水平入力値）を回転
	 * @param r (ラジアン)横回転量
	 */
	public void rotatePositionHorizontal(float r) {
		// getPosition returns a new vector, so sub changes only the local copy. The position
		// orbits the target by r radians about _up.
		Vector3 position = getPosition();
		Vector3 dir = position.sub(this._target);
		Quaternion quat = new Quaternion();
		Quaternion.RotationAxis(quat, this._up, r);
		dir.mul(quat);
		setPosition(dir.add(this._target));
	}
	/**
	 * カメラのターゲット(バーチカル入力値）を回転
	 * @param r (ラジアン)縦回転量
	 */
	public void rotateTargetVertical(float r) {
		// Same as rotatePositionVertical, but the target swings around the fixed position.
		Vector3 dir = getTarget().sub(this._position);
		Vector3 axis = new Vector3();
		Vector3.Cross(axis, dir, this._up);
		Quaternion quat = new Quaternion();
		Quaternion.RotationAxis(quat, axis, r);
		dir.mul(quat);
		setTarget(dir.add(this._position));
	}
	/**
	 * カメラのターゲット(水平入力値）を回転
	 * @param r (ラジアン)横回転量
	 */
	public void rotateTargetHorizontal(float r) {
		// Turns the target about _up around the fixed position.
		Vector3 dir = getTarget().sub(this._position);
		Quaternion quat = new Quaternion();
		Quaternion.RotationAxis(quat, this._up, r);
		dir.mul(quat);
		setTarget(dir.add(this._position));
	}
	/**
	 * カメラの向きをクォータニオンとして計算
	 */
	public Quaternion calQuaternion(Quaternion quat) {
		_work.set(getDirection());
		// theta is the yaw from +Z toward +X, and phi is the pitch above the XZ plane. A direction
		// of (1,0,1)/sqrt2 gives theta = pi/4 and phi = 0.
		float xz = (float)Math.sqrt(_work._x * _work._x + _work._z * _work._z);
		float theta = (float)Math.atan2(_work._x, _work._z);
		float phi = (float)Math.atan2(_work._y, xz);

		// Starts from identity, applies the X-axis pitch and then the Y-axis yaw, in that order.
		quat.set(Quaternion.IDENTITY);		// ワールド座標系
		quat.rotateAxis(Vector3.X_ONE, phi);
		quat.rotateAxis(Vector3.Y_ONE, -theta);

		return quat;
	}

	/**
	 * Returns a new vector, so callers such as getAngleX can call sub on it without changing
	 * _position.
	 */
	public Vector3 getPosition() {
		return new Vector3(_position);
	}
	public void setPosition(Vector3 pos) {
		_position.set(pos);
	}
	public void setPosition(float x, float y, float z) {
		_position.set(x, y, z);
	}
	/**
	 * Unlike the getters, this changes _position in place.
	 */
	public void addPosition(Vector3 add) {
		_position.add(add);
	}
	public void addPosition(float x, float y, float z) {
		_position._x += x;
		_position._y += y;
		_position._z += z;
	}
	public Vector3 getTarget() {
		return new Vector3(_target);
	}
	public void setTarget(Vector3 target) {
		_target.set(target);
	}
	public void setTarget(float x, float y, float z) {
		_target.set(x, y, z);
	}
	public void addTarget(Vector3 add) {
		_target.add(add);
	}
	public void addTarget(float x, float y, float z) {
		_target._x += x;
		_target._y += y;
		_target._z += z;
	}
	public Vector3 getUp() {
		return new Vector3(_up);
	}
	public void setUp(Vector3 up) {
		_up.set(up);
	}
	public void setUp(float x, float y, float z) {
		_up.set(x, y, z);
	}
	public float getFOV() {
		return _fov;
	}
	public void setFOV(float fov) {
		_fov = fov;
	}
	public void addFOV(float add) {
		setFOV(getFOV() + add);
	}
	public float getAspect() {
		return _aspect;
	}
	public void setAspect(float aspect) {
		// A zero aspect would collapse the frustum width to nothing, so it is replaced by 1/1.5,
		// about 0.667. This differs from the initial 1.5.
		if(aspect == 0.0f) {
			_aspect = 1.0f / 1.5f;
		}
		else {
			_aspect = aspect;
		}
	}
	public float getNearPlane() {
		return _near;
	}
	public void setNearPlane(float near) {
		_near = near;
	}
	public float getFarPlane() {
		return _far;
	}
	public void setFarPlane(float far) {
		_far = far;
	}
	public void setProjection(GL10 gl) {
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();

		// Half-height of the near plane. With a 45 degree fov and near = 1, h is about 0.414, and
		// with aspect 1.5, w is about 0.621.
		float h = (float)Math.tan(_fov * 0.5f) * _near;
		float w = h * _aspect;

		gl.glFrustumf(-w, w, -h, h, _near, _far);
	}
	public void beginView(GL10 gl) {
		setProjection(gl);
		
		gl.glEnable(GL10.GL_DEPTH_TEST);
		
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		// The identity is loaded before the push, so gluLookAt multiplies onto the pushed copy and
		// endView's pop restores the identity.
		gl.glLoadIdentity();
		gl.glPushMatrix();
		GLU.gluLookAt(gl, _position._x, _position._y, _position._z,
				_target._x, _target._y, _target._z,
				_up._x, _up._y, _up._z);
	}
	public void endView(GL10 gl) {
		gl.glPopMatrix();
		gl.glDisable(GL10.GL_DEPTH_TEST);
	}
	public float[] calMatrixLookAt(float[] m) {
		return CalMatrixLookAt(m,
				_position, _target, _up);
	}
	public static float[] CalMatrixLookAt(float[] m,
			Vector3 eye, Vector3 at, Vector3 up) {
		Vector3 va = new Vector3();
		Vector3 vx = new Vector3();
		Vector3 vy = new Vector3();
		Vector3 vz;
		
		// va is the forward vector. vx = up x forward, and vy = forward x vx, which makes an
		// orthogonal basis. vz is the same object as va and is normalized only after both cross
		// products, since only direction matters there.
		Vector3.Sub(va, at, eye);
		Vector3.Cross(vx, up, va);
		Vector3.Cross(vy, va, vx);
		vz = va;
		vx.normalize();
		vy.normalize();
		vz.normalize();
		
		// m needs at least 16 elements and is filled as m[row*4+col]. The three basis vectors
		// become columns of the upper 3x3 block, and elements 12 to 14 hold the negated dot
		// products of each axis with eye. The z axis points toward the target.
		m[0*4+0] = vx._x;	m[0*4+1] = vy._x;	m[0*4+2] = vz._x;	m[0*4+3] = 0.0f;
		m[1*4+0] = vx._y;	m[1*4+1] = vy._y;	m[1*4+2] = vz._y;	m[1*4+3] = 0.0f;
		m[2*4+0] = vx._z;	m[2*4+1] = vy._z;	m[2*4+2] = vz._z;	m[2*4+3] = 0.0f;
		m[3*4+0] = -Vector3.Dot(vx, eye);
		m[3*4+1] = -Vector3.Dot(vy, eye);
		m[3*4+2] = -Vector3.Dot(vz, eye);
		m[3*4+3] = 1.0f;

		return m;
	}
}
