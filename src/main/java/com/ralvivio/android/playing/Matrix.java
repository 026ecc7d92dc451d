/*
 * Provides 4x4 float matrix helpers on 16-element arrays: a general inverse via cofactors and a
 * planar shadow projection for glMultMatrixf. Shadow shares one static scratch vector, so each
 * call overwrites it.
 */
package com.ralvivio.android.playing;

public class Matrix {
	/**
	 * Computes every cofactor into locals before writing, so out may be the same array as in. The
	 * adjugate entries are then scaled by the reciprocal of the determinant, and a singular input
	 * makes 1/detA infinite, filling out with Infinity or NaN instead of throwing.
	 */
	static float[] Inverse(float[] out, float[] in) {
		float _11 = in[5]*(in[10]*in[15] - in[11]*in[14]) + in[6]*(in[11]*in[13] - in[9]*in[15]) + in[7]*(in[9]*in[14] - in[10]*in[13]);
		float _12 = in[9]*(in[14]*in[3] - in[15]*in[2]) + in[10]*(in[15]*in[1] - in[13]*in[3]) + in[11]*(in[13]*in[2] - in[14]*in[1]);
		float _13 = in[13]*(in[2]*in[7] - in[3]*in[6]) + in[14]*(in[3]*in[5] - in[1]*in[7]) + in[15]*(in[1]*in[6] - in[2]*in[5]);
		float _14 = in[1]*(in[6]*in[11] - in[7]*in[10]) + in[2]*(in[7]*in[9] - in[5]*in[11]) + in[3]*(in[5]*in[10] - in[6]*in[9]);
		
		float _21 = in[6]*(in[11]*in[12] - in[8]*in[15]) + in[7]*(in[8]*in[14] - in[10]*in[12]) + in[4]*(in[10]*in[15] - in[11]*in[14]);
		float _22 = in[10]*(in[15]*in[0] - in[12]*in[3]) + in[11]*(in[12]*in[2] - in[14]*in[0]) + in[8]*(in[14]*in[3] - in[15]*in[2]);
		float _23 = in[14]*(in[3]*in[4] - in[0]*in[7]) + in[15]*(in[0]*in[6] - in[2]*in[4]) + in[12]*(in[2]*in[7] - in[3]*in[6]);
		float _24 = in[2]*(in[7]*in[8] - in[4]*in[11]) + in[3]*(in[4]*in[10] - in[6]*in[8]) + in[0]*(in[6]*in[11] - in[7]*in[10]);
		
		float _31 = in[7]*(in[8]*in[13] - in[9]*in[12]) + in[4]*(in[9]*in[15] - in[11]*in[13]) + in[5]*(in[11]*in[12] - in[8]*in[15]);
		float _32 = in[11]*(in[12]*in[1] - in[13]*in[0]) + in[8]*(in[13]*in[3] - in[15]*in[1]) + in[9]*(in[15]*in[0] - in[12]*in[3]);
		float _33 = in[15]*(in[0]*in[5] - in[1]*in[4]) + in[12]*(in[1]*in[7] - in[3]*in[5]) + in[13]*(in[3]*in[4] - in[0]*in[7]);
		float _34 = in[3]*(in[4]*in[9] - in[5]*in[8]) + in[0]*(in[5]*in[11] - in[7]*in[9]) + in[1]*(in[7]*in[8] - in[4]*in[11]);
		
		float _41 = in[4]*(in[9]*in[14] - in[10]*in[13]) + in[5]*(in[10]*in[12] - in[8]*in[14]) + in[6]*(in[8]*in[13] - in[9]*in[12]);
		float _42 = in[8]*(in[13]*in[2] - in[14]*in[1]) + in[9]*(in[14]*in[0] - in[12]*in[2]) + in[10]*(in[12]*in[1] - in[13]*in[0]);
		float _43 = in[12]*(in[1]*in[6] - in[2]*in[5]) + in[13]*(in[2]*in[4] - in[0]*in[6]) + in[14]*(in[0]*in[5] - in[1]*in[4]);
		float _44 = in[0]*(in[5]*in[10] - in[6]*in[9]) + in[1]*(in[6]*in[8] - in[4]*in[10]) + in[2]*(in[4]*in[9] - in[5]*in[8]);
		
		// cofactor expansion along the first column
		float detA = in[0]*_11 + in[4]*_12 + in[8]*_13 + in[12]*_14;
		detA = 1 / detA;
		
		out[0] = _11*detA;
		out[1] = _12*detA;
		out[2] = _13*detA;
		out[3] = _14*detA;
		
		out[4] = _21*detA;
		out[5] = _22*detA;
		out[6] = _23*detA;
		out[7] = _24*detA;
		
		out[8] = _31*detA;
		out[9] = _32*detA;
		out[10] = _33*detA;
		out[11] = _34*detA;
		
		out[12] = _41*detA;
		out[13] = _42*detA;
		out[14] = _43*detA;
		out[15] = _44*detA;
		
		return out;
	}

	/**
	 * Negates the light vector into n, takes d = n·plane_p and c = plane_g·n - d, then fills
	 * out[i*4+j] = plane_p[j]*n[i] with c added on the diagonal. It puts n in out[3], out[7] and
	 * out[11], -plane_p*(c+d) in out[12..14] and -d in out[15]. E.g. light (0,-1,0), plane_p
	 * (0,1,0) and plane_g at the origin give n (0,1,0), d=1, c=-1.
	 */
	public static float[] Shadow(float[] out, Vector3 plane_p, Vector3 plane_g, Vector3 light) {
		// Works on the scratch vector rather than on light itself, so the mul(-1) below applies to
		// work.
		work.set(light);
		Vector3 n = work;
		n.mul(-1);
		float d = Vector3.Dot(n, plane_p);
		float c = Vector3.Dot(plane_g, n) - d;

		out[0] = plane_p._x * n._x + c;
		out[1] = plane_p._y * n._x;
		out[2] = plane_p._z * n._x;
		out[3] = n._x;

		out[4] = plane_p._x * n._y;
		out[5] = plane_p._y * n._y + c;
		out[6] = plane_p._z * n._y;
		out[7] = n._y;

		out[8] = plane_p._x * n._z;
		out[9] = plane_p._y * n._z;
		out[10] = plane_p._z * n._z + c;
		out[11] = n._z;
		
		out[12] = -(plane_p._x*c + plane_p._x*d);
		out[13] = -(plane_p._y*c + plane_p._y*d);
		out[14] = -(plane_p._z*c + plane_p._z*d);
		out[15] = -d;
		
		return out;
	}
	
	private static Vector3 work = new Vector3();
}
