/*
 * Mutable single-precision 3D vector used for positions, directions and transforms. Instance
 * methods change this vector in place and return it, so calls chain, as in
 * v.set(a).sub(b).normalize(). The capitalised static methods instead write their result into a
 * caller-supplied out vector and return it, which lets callers reuse scratch vectors rather than
 * allocate new ones. transformCoord and transformNormal apply a 16-float column-major matrix, and
 * transformQuaternion rotates by a Quaternion.
 */
package com.ralvivio.android.playing;

public class Vector3 {
	public float _x,_y,_z;

	/**
	 * Use these constants only as read sources, because calling an in-place method on one would
	 * change the shared instance for every user.
	 */
	public static final Vector3 ZERO = new Vector3(0.0f,0.0f,0.0f);
	public static final Vector3 ONE = new Vector3(1.0f,1.0f,1.0f);
	public static final Vector3 X_ONE = new Vector3(1.0f,0.0f,0.0f);
	public static final Vector3 Y_ONE = new Vector3(0.0f,1.0f,0.0f);
	public static final Vector3 Z_ONE = new Vector3(0.0f,0.0f,1.0f);

	public Vector3(){
		_x = 0.0f;
		_y = 0.0f;
		_z = 0.0f;
	}
	public Vector3(float x, float y, float z){
		_x = x;
		_y = y;
		_z = z;
	}
	public Vector3(Vector3 val){
		_x = val._x;
		_y = val._y;
		_z = val._z;
	}
	public Vector3 set(Vector3 val){
		_x = val._x;
		_y = val._y;
		_z = val._z;
		return this;
	}
	public Vector3 set(float  x, float y, float z){
		_x = x;
		_y = y;
		_z = z;
		return this;
	}
	public Vector3 add(Vector3 val){
		_x += val._x;
		_y += val._y;
		_z += val._z;
		return this;
	}
	public Vector3 add(float  x, float y, float z){
		_x += x;
		_y += y;
		_z += z;
		return this;
	}

	public Vector3 sub(Vector3 val){
		_x -= val._x;
		_y -= val._y;
		_z -= val._z;
		return this;
	}
	public Vector3 sub(float  x, float y, float z){
		_x -= x;
		_y -= y;
		_z -= z;
		return this;
	}
	public Vector3 mul(float val){
		_x *= val;
		_y *= val;
		_z *= val;

		return this;
	}

	public Vector3 div(float val){
		// Dividing by zero follows float rules: each component becomes Infinity, or NaN where that
		// component was zero.
		_x /= val;
		_y /= val;
		_z /= val;

		return this;
	}

	// 4x4
	public Vector3 mul(float matXY[]){
		return transformCoord(matXY);
	}
	public Vector3 mul(Quaternion quat){
		return transformQuaternion(quat);
	}

	public boolean equal(Vector3 val){

		// The comparison is exact, with no tolerance, and a NaN component never compares equal.
		return ((_x == val._x) && (_y == val._y) && (_z == val._z));
	}
	public float length(){

		return (float) Math.sqrt( _x * _x + _y * _y + _z * _z );
	}

	public float lengthSq(){

		return ( _x * _x + _y * _y + _z * _z );
	}
	public Vector3 normalize(){
		// A zero-length vector is left unchanged instead of being divided by zero. For (3,4,0) the
		// length is 5, so the result is (0.6,0.8,0).
		float len = length();

		if( len != 0 ) {
			float rate = 1.0f/len;
			_x *= rate;
			_y *= rate;
			_z *= rate;
		}

		return this;
	}

	//  transformCoord
	// transform vector by 4x4 matrix (w = 1, no projection)
	//
	// m[0]  m[4]  m[8]  m[12]
	// m[1]  m[5]  m[9]  m[13]
	// m[2]  m[6]  m[10] m[14]
	// m[3]  m[7]  m[11] m[15]
	public Vector3 transformCoord(float matXY[]){

		// All three outputs go into locals before set, because each one reads the original _x, _y
		// and _z. The translation comes from m[12..14], so with an identity rotation and m[12]=5,
		// (1,2,3) becomes (6,2,3).
		float x = (_x * matXY[0] + _y * matXY[4] + _z * matXY[8]) + matXY[12];
		float y = (_x * matXY[1] + _y * matXY[5] + _z * matXY[9]) + matXY[13];
		float z = (_x * matXY[2] + _y * matXY[6] + _z * matXY[10]) + matXY[14];

		set(x,y,z);

		return this;
	}
	public Vector3 transformNormal(float matXY[]){

		// Works like transformCoord but without the m[12..14] translation, so directions are
		// rotated and scaled but not moved.
		float x = (_x * matXY[0] + _y * matXY[4] + _z * matXY[8]);
		float y = (_x * matXY[1] + _y * matXY[5] + _z * matXY[9]);
		float z = (_x * matXY[2] + _y * matXY[6] + _z * matXY[10]);

		set(x,y,z);

		return this;
	}
	public Vector3 transformQuaternion(Quaternion q){

		// The vector becomes a quaternion with a zero scalar part, and after the product only the
		// vector part _v is copied back.
		Quaternion v = new Quaternion(0,_x,_y,_z);
		Quaternion res = new Quaternion();

		Quaternion.Conjugate(res,q).mul(v).mul(q);		//v := q* v q
		set(res._v);

		return this;
	}


	static public Vector3 Add( Vector3 out,Vector3 v1, Vector3 v2){
		// All the sums are evaluated before set runs, so out may be the same object as v1 or v2.
		out.set(v1._x+v2._x,v1._y+v2._y,v1._z+v2._z);
		return out;
	}

	static public Vector3 Sub(Vector3 out,Vector3 v1, Vector3 v2){
		out.set(v1._x-v2._x,v1._y-v2._y,v1._z-v2._z);
		return out;
	}

	static public Vector3 Mul(Vector3 out,Vector3 v1, float val){
		out.set(v1._x*val,v1._y*val,v1._z*val);
		return out;
	}

	static public Vector3 Mul(Vector3 out,float val, Vector3 v1){
		out.set(v1._x*val,v1._y*val,v1._z*val);
		return out;
	}
	static public Vector3 Div(Vector3 out,Vector3 v1, float val){
		out.set(v1._x/val,v1._y/val,v1._z/val);
		return out;
	}
	static public float Dot(Vector3 val1,Vector3 val2){

		return val1._x*val2._x + val1._y*val2._y + val1._z*val2._z;
	}

	static public Vector3 Cross(Vector3 out,Vector3 val1,Vector3 val2){
		// The arguments are computed before set writes out, so out may alias val1 or val2. For
		// example, X_ONE cross Y_ONE gives (0,0,1).
		out.set(val1._y*val2._z-val1._z*val2._y  ,
				val1._z*val2._x-val1._x*val2._z  ,
				val1._x*val2._y-val1._y*val2._x );
		return out;
	}
	static public Vector3 CrossNormal(Vector3 out,Vector3 val1,Vector3 val2){
		// Parallel or zero inputs give a zero cross product, which normalize leaves as zero.
		Cross(out, val1, val2);
		out.normalize();

		return out;
	}

	static public Vector3 Lerp(Vector3 out,Vector3 val1,Vector3 val2,float s){
		// s=0 gives val1 and s=1 gives val2. s is not clamped, so values outside 0..1 extrapolate;
		// an x going from 2 to 10 with s=0.25 gives 4.
		out.set(val1._x + s*(val2._x - val1._x), val1._y + s*(val2._y - val1._y), val1._z + s*(val2._z - val1._z));

		return out;
	}


	static public Vector3 Normalize(Vector3 out,Vector3 val){
		out.set(val);
		out.normalize();

		return out;
	}
}
