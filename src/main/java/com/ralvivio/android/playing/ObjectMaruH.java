/*
 * Models an object that does nothing per step. init only places it and clears its rotation. draw
 * renders the parent model, then turns 2D texturing off.
 */
package com.ralvivio.android.playing;

import javax.microedition.khronos.opengles.GL10;

/***************************************************
 *
 * 丸ヘリコプタ操作クラス
 */
public class ObjectMaruH extends ObjectModel {
    private static final float SIZE = 0.5f;

    private Vector3 work;
    
    
    public void update() {
    	
    }
    
    @Override
    public void draw(GL10 gl) {
		// 親のモデルを描画
    	super.draw(gl);

    	gl.glDisable(GL10.GL_TEXTURE_2D);
    }

    public void init(float x, float y, float z, float rootX, float rootY, float rootZ, float stringLen) {
    	// 位置を設定
    	pos.set(x, y, z);
    	// 回転:原点
        quat.set(1.0f, 0.0f, 0.0f, 0.0f);
    }

}
