/*
 * GLSurfaceView subclass whose constructor only passes the context through.
 */
package com.ralvivio.android.playing;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class MyGLSurfaceView extends GLSurfaceView {

	public MyGLSurfaceView(Context context) {
		super(context);
	}
}
