/*
 * Holds a drawable object's position, scale and rotation, an optional model resource, and child
 * objects. draw and drawShadow push a translate-rotate-scale matrix, render the model, recurse
 * into the children inside that transform, then pop the matrix. When model is null, nothing is
 * drawn, children included. Every constructor goes through init, which builds new pos, scale and
 * quat objects and clears the child list.
 */
package com.ralvivio.android.playing;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

////////////////////////////////////////////////
//
// クラス：ObjectModel
//
////////////////////////////////////////////////
public class ObjectModel {
	public Vector3 pos;
	public Vector3 scale;
	public Quaternion quat;

	private ResModel model;
	/**
	 * This scratch buffer is reused by both pushMatrix and pushShadowMatrix.
	 */
	private float[] matrix;

	// 子
	private ArrayList<ObjectModel> children;

	// コンストラクタ
	ObjectModel() { init(null, Vector3.ZERO, Quaternion.IDENTITY); }
	ObjectModel(ResModel model) { init(model, Vector3.ZERO, Quaternion.IDENTITY); }
	ObjectModel(ResModel model, Vector3 pos) { init(model, pos, Quaternion.IDENTITY); }
	ObjectModel(ResModel model, Vector3 pos, Quaternion quat) { init(model, pos, quat); }

	// 初期化処理
	public void init(ResModel model, Vector3 pos, Quaternion quat) {
		this.model = model;
		this.pos = new Vector3(pos);
		this.scale = new Vector3(1.0f, 1.0f, 1.0f);
		this.quat = new Quaternion(quat);
		
		// ワークメモリ
		matrix = new float[16];

		// 子
		children = new ArrayList<ObjectModel>();
	}

	// 子の追加
	public void addChild(ObjectModel child) {
		children.add(child);
	}

	// より始に特定の子を削除
	public void removeChild(ObjectModel child) {
		children.remove(child);
	}
	public void removeAllChild() {
		children.clear();
	}

	// リソースを後からセット
	public void setModel(ResModel val) { model = val; }

	// 行列を設定
	public void pushMatrix(GL10 gl) {
		gl.glPushMatrix();
		gl.glTranslatef(pos._x, pos._y, pos._z);
		// The matrices multiply in the order translate, rotate, scale, so vertices are scaled
		// first, then rotated, then moved to pos.
		gl.glMultMatrixf(quat.toMatrix(matrix), 0);
		gl.glScalef(scale._x, scale._y, scale._z);
	}
	public void pushShadowMatrix(GL10 gl, Vector3 l, Vector3 g, Vector3 n) {
		gl.glPushMatrix();
		// This fills the shared matrix buffer. Each push must be paired with popMatrix to restore
		// the GL stack.
		Matrix.Shadow(matrix, l, g, n);
		gl.glMultMatrixf(matrix, 0);
	}
	public void popMatrix(GL10 gl) {
		gl.glPopMatrix();
	}


	// 描画処理
	public void draw(GL10 gl) {
		if (model != null) {
			// ローカル座標への変換
			pushMatrix(gl);
			// モデル描画
			model.draw(gl);
			// 子オブジェクトの描画
			int lenC = children.size();
			// Children are drawn before popMatrix, so each child's pos, quat and scale are
			// relative to this object.
			for(int i = 0; i < lenC; i++) {
				children.get(i).draw(gl);
			}
			// ローカル座標からワールド座標に戻す
			popMatrix(gl);
		}
	}
	public void drawShadow(GL10 gl, float y) {
		if (model != null) {
			// ローカル座標への変換
			pushMatrix(gl);
			// モデル描画
			model.drawShadow(gl, y);
			// 子オブジェクトの描画
			int lenC = children.size();
			for(int i = 0; i < lenC; i++) {
				children.get(i).drawShadow(gl, y);
			}
			// ローカル座標からワールド座標に戻す
			popMatrix(gl);
		}
	}
	public void drawShadow(GL10 gl, float y, Vector3 l, Vector3 g, Vector3 n) {
		if (model != null) {
			// This overload applies the shadow projection around this model only. Children are not
			// drawn.
			GraphicUtil.pushShadowMatrix(gl, l, g, n);

			// ローカル座標への変換
			pushMatrix(gl);
			// モデル描画
			model.drawShadow(gl, y);
			// ローカル座標からワールド座標に戻す
			popMatrix(gl);

			// モデル変換行列を戻す
			GraphicUtil.popMatrix(gl);
		}
	}
}
