/*
 * Holds a quaternion as scalar _t and vector _v and provides the algebra for 3D rotations:
 * building one from an axis and angle or from Y-X-Z angles, composing by multiplication, slerp and
 * conversion to a 4x4 matrix. Instance methods such as mul, rotateAxis and slerp overwrite this
 * object and return it for chaining, while the static methods write their result into out and
 * return out.
 */
package com.ralvivio.android.playing;

public class Quaternion {
	public float _t;
	public Vector3 _v;
	public static final Quaternion IDENTITY = new Quaternion(1.0f, 0.0f, 0.0f, 0.0f);

	// コンストラクタ
	public Quaternion() {
		_t = 1.0f;
		_v = new Vector3(0.0f, 0.0f, 0.0f);
	}
	public Quaternion(float t, float x, float y, float z) {
		_t = t;
		_v = new Vector3(x, y, z);
	}
	public Quaternion(float t, Vector3 v) {
		_t = t;
		_v = new Vector3(v);
	}
	public Quaternion(Quaternion val) {
		_t = val._t;
		_v = new Vector3(val._v);
	}
	
	// set
	public Quaternion	set		(float t, float x, float y, float z) {
		_t = t;
		_v.set(x, y, z);
		return this;
	}
	public Quaternion	set		(Quaternion val) {
		_t = val._t;
		_v.set(val._v);
		return this;
	}

	// mul
	public Quaternion	mul		(Quaternion val) {
		// Hamilton product this*val: scalar t1*t2 - v1·v2 and vector t1*v2 + t2*v1 + v1×v2; every
		// part is computed into locals before _t and _v are written, so q.mul(q) still squares q
		// correctly.
		float t = _t*val._t - Vector3.Dot(_v, val._v);
		Vector3 v = new Vector3();
		Vector3 work = new Vector3();
		
		Vector3.Mul(v, _t, val._v);
		Vector3.Mul(work, val._t, _v);
		v.add(work);
		Vector3.Cross(work, _v, val._v);
		v.add(work);
		_t = t; _v.set(v);
		return this;
	}
	
	// 比較・サイズ
	public boolean		equal	(Quaternion val) {
		return _t == val._t && _v._x == val._v._x && _v._y == val._v._y && _v._z == val._v._z;
	}
	public float			length	() {
		return (float)Math.sqrt(_t*_t + _v.lengthSq());
	}
	public float			lengthSq() {
		return _t*_t + _v.lengthSq();
	}

	public Quaternion	rotateAxis	(Vector3 axis, float rad) {
		float sin = (float)Math.sin(rad * 0.5f);
		float cos = (float)Math.cos(rad * 0.5f);
		Vector3 v = new Vector3();

		// Builds the rotation (cos(rad/2), unit axis * sin(rad/2)) in v and right-multiplies it
		// onto this; _v is then replaced by a new vector, so a reference taken earlier from _v
		// keeps the old values.
		Vector3.Normalize(v, axis).mul(sin);
		
		float resT = _t*cos - Vector3.Dot(_v, v);
		Vector3 resV = new Vector3();
		Vector3 work = new Vector3();
		
		Vector3.Mul(resV, _t, v);
		Vector3.Mul(work, cos, _v);
		resV.add(work);
		Vector3.Cross(work, _v, v);
		resV.add(work);
		_t = resT; _v = resV;
		return this;
	}

	public Quaternion	slerp				(Quaternion q2, float ratio) {
		// Dot product of the two quaternions; when it is exactly 1 or -1 the sin(ph) divisor below
		// would be zero, so this is returned unchanged.
		double qr = _t*q2._t + _v._x*q2._v._x + _v._y*q2._v._y + _v._z*q2._v._z;
		if (1.0-qr*qr != 0.0) {
			double ph = Math.acos(qr);
			// With a negative dot product the shorter arc leads to -q2.
			double sign = 1.0;
			if (qr < 0.0 && ph > Math.PI/2.0) {
				ph = Math.acos(-_t*q2._t-_v._x*q2._v._x- _v._y*q2._v._y - _v._z*q2._v._z);
				sign = -1.0;
			}
			// Example: from identity to (0.7071,0,0,0.7071), a 90 degree turn about Z, qr is
			// 0.7071 and ph is pi/4; at ratio 0.5 both weights are 0.5412, giving
			// (0.9239,0,0,0.3827), a 45 degree turn.
			double s1 = Math.sin((1.0 - ratio)*ph)/Math.sin(ph);
			double s2 = sign*Math.sin(ratio*ph)/Math.sin(ph);
			_t = (float)(_t*s1 + q2._t*s2);
			_v._x = (float)(_v._x*s1 + q2._v._x*s2);
			_v._y = (float)(_v._y*s1 + q2._v._y*s2);
			_v._z = (float)(_v._z*s1 + q2._v._z*s2);
		}
		return this;
	}


	// 内積
	public static float	Dot				(Quaternion q1, Quaternion q2) {
		return q1._t*q2._t + Vector3.Dot(q1._v, q2._v);
	}
	// 単位クォータニオンに設定
	public static Quaternion	Identity	(Quaternion out) {
		return out.set(1.0f, 0.0f, 0.0f, 0.0f);
	}
	// 共役クォータニオンを求める
	public static Quaternion	Conjugate	(Quaternion out, Quaternion val) {
		return out.set(val._t, -val._v._x, -val._v._y, -val._v._z);
	}
	// YXZ回転
	public static Quaternion	RotationYXZ	(Quaternion out, float y, float x, float z) {
		Quaternion work = new Quaternion();
		RotationAxis(out, Vector3.Y_ONE, y);
		RotationAxis(work, Vector3.X_ONE, x);
		out.mul(work);
		RotationAxis(work, Vector3.Z_ONE, z);
		out.mul(work);
		return out;
	}
	// 軸角回転
	public static Quaternion	RotationAxis(Quaternion out, Vector3 axis, float rad) {
		float sin = (float)Math.sin(rad*0.5f);
		float cos = (float)Math.cos(rad*0.5f);
		// Dividing sin by the axis length normalizes the axis, so an axis of any non-zero length
		// yields a unit quaternion.
		float sin_len = sin / axis.length();
		return out.set(cos, axis._x*sin_len, axis._y*sin_len, axis._z*sin_len);
	}
	// クォータニオン積
	public static Quaternion	Multiply	(Quaternion out, Quaternion q1, Quaternion q2) {
		// out must be a different object from q1 and q2, because out._t and out._v are overwritten
		// before q1 and q2 are read again.
		out._t = q1._t*q2._t - Vector3.Dot(q1._v, q2._v);
		
		Vector3 work = new Vector3();
		Vector3.Mul(out._v, q1._t, q2._v);
		Vector3.Mul(work, q2._t, q1._v);
		out._v.add(work);
		Vector3.Cross(work, q1._v, q2._v);
		out._v.add(work);
		return out;
	}
	// 正規化
	public static Quaternion	Normalize	(Quaternion out, Quaternion val) {
		float invLen = 1.0f / val.length();
		return out.set(val._t*invLen, val._v._x*invLen, val._v._y*invLen, val._v._z*invLen);
	}
	 // 逆クォータニオンを求める
	public static Quaternion	Inverse		(Quaternion out, Quaternion val) {
		// Conjugate divided by the squared length; e.g. (2,0,0,0) gives (0.5,0,0,0), and for a
		// unit quaternion the result equals Conjugate.
		float invLenSq = 1.0f / val.lengthSq();
		return out.set(val._t*invLenSq, -val._v._x*invLenSq, -val._v._y*invLenSq, -val._v._z*invLenSq);
	}
	
	/**
	 * Writes the rotation matrix into mat[0..15], its first row in mat[0..3], and returns mat; the
	 * 1-2y²-2z² terms assume a unit quaternion. For 90 degrees about Z, (0.7071,0,0,0.7071),
	 * mat[1] is -1, mat[4] is 1 and mat[0] and mat[5] are 0.
	 */
	public float[] toMatrix( float[] mat ) {
		float _xx = _v._x * 2.0f * _v._x;
		float _yy = _v._y * 2.0f * _v._y;
		float _zz = _v._z * 2.0f * _v._z;
		float _wx = _t * 2.0f * _v._x;
		float _wy = _t * 2.0f * _v._y;
		float _wz = _t * 2.0f * _v._z;
		float _xy = _v._x * 2.0f * _v._y;
		float _xz = _v._x * 2.0f * _v._z;
		float _yz = _v._y * 2.0f * _v._z;
		
		// 行列を作成
		mat[ 0] = 1.0f - _yy - _zz;	mat[ 1] = _xy - _wz;		mat[ 2] = _xz + _wy;		mat[ 3] = 0.000f;
		mat[ 4] = _xy + _wz;		mat[ 5] = 1.0f - _xx - _zz;	mat[ 6] = _yz - _wx;		mat[ 7] = 0.000f;
		mat[ 8] = _xz - _wy;		mat[ 9] = _yz + _wx;		mat[10] = 1.0f - _xx - _yy;	mat[11] = 0.000f;
		mat[12] = 0.000f;			mat[13] = 0.000f;			mat[14] = 0.000f;			mat[15] = 1.000f;
		return mat;
	}
}
