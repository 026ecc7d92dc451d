/*
 * Builds native-order float buffers for OpenGL ES 1.x client arrays, draws flat-colored or
 * textured quads, loads bitmaps into GL textures and pushes a shadow projection matrix. Draw calls
 * fill shared static scratch arrays and wrap them through pools that keep one buffer per array
 * length. They then point GL's vertex, color and texture-coordinate arrays at those buffers.
 * Because buffers are reused per length, a returned buffer holds its data only until the next call
 * of the same kind with the same length. Texture loading decodes, uploads, then registers the new
 * texture name with TextureManager.
 */
package com.ralvivio.android.playing;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Hashtable;

import javax.microedition.khronos.opengles.GL10;

public class GraphicUtil {
	public static final FloatBuffer makeFloatBuffer(float[] array) {
		return makeFloatBuffer(array, array.length);
	}

	/**
	 * Allocates size*4 bytes because a float takes four bytes, in native byte order so GL reads
	 * the values correctly; it copies array[0..size) and rewinds so GL reads from the first
	 * element, and a size larger than array.length throws.
	 */
	public static final FloatBuffer makeFloatBuffer(float[] array, int size) {
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(size * 4);
		byteBuffer.order(ByteOrder.nativeOrder());

		FloatBuffer floatBuffer = byteBuffer.asFloatBuffer();
		floatBuffer.put(array, 0, size);
		floatBuffer.position(0);

		return floatBuffer;
	}

	/**
	 * Returns the pooled buffer for this array length, refilled in place, so no new direct memory
	 * is allocated per frame; e.g. two calls with 8-element arrays return the same buffer, the
	 * second overwriting the first's data.
	 */
	public static final FloatBuffer makeVerticesBuffer(float[] array) {
		FloatBuffer buffer;
		if (verticesPool.containsKey(array.length)) {
			buffer = verticesPool.get(array.length);
			// clear() resets position and limit; since the key equals the capacity, the array
			// fills the buffer exactly, and position(0) makes GL read from its start.
			buffer.clear();
			buffer.put(array);
			buffer.position(0);
		} else {
			// The first request for a length allocates and caches a buffer that is already filled.
			buffer = makeFloatBuffer(array);
			verticesPool.put(array.length, buffer);
		}

		return buffer;
	}

	/**
	 * Colors, coordinates and normals keep separate pools, so an 8-float texture coordinate buffer
	 * never overwrites an 8-float vertex buffer.
	 */
	public static final FloatBuffer makeColorsBuffer(float[] array) {
		FloatBuffer buffer;
		if (colorssPool.containsKey(array.length)) {
			buffer = colorssPool.get(array.length);
			buffer.clear();
			buffer.put(array);
			buffer.position(0);
		} else {
			buffer = makeFloatBuffer(array);
			colorssPool.put(array.length, buffer);
		}

		return buffer;
	}

	public static final FloatBuffer makeCoordsBuffer(float[] array) {
		FloatBuffer buffer;
		if (coordsPool.containsKey(array.length)) {
			buffer = coordsPool.get(array.length);
			buffer.clear();
			buffer.put(array);
			buffer.position(0);
		} else {
			buffer = makeFloatBuffer(array);
			coordsPool.put(array.length, buffer);
		}

		return buffer;
	}

	public static final FloatBuffer makeNormalsBuffer(float[] array) {
		FloatBuffer buffer;
		if (normalPool.containsKey(array.length)) {
			buffer = normalPool.get(array.length);
			buffer.clear();
			buffer.put(array);
			buffer.position(0);
		} else {
			buffer = makeFloatBuffer(array);
			normalPool.put(array.length, buffer);
		}

		return buffer;
	}

	public static final void drawSquare(GL10 gl, float r, float g, float b,
			float a) {
		drawSquare(gl, 0.0f, 0.0f, r, g, b, a);
	}

	/**
	 * Draws a 1x1 quad centered on (x, y).
	 */
	public static final void drawSquare(GL10 gl, float x, float y, float r, float g, float b,
			float a) {
		drawRectangle(gl, x, y, 1, 1, r, g, b, a);
	}

	public static final void drawRectangle(GL10 gl, float x, float y, float w, float h, float r, float g, float b,
			float a) {
		// Corners go bottom-left, bottom-right, top-left, top-right, the order a triangle strip
		// needs to cover the rectangle with two triangles; e.g. x=2, y=0, w=4, h=2 gives x in
		// [0,4] and y in [-1,1].
		vertices[0] = -0.5f * w + x;
		vertices[1] = -0.5f * h + y;
		vertices[2] = 0.5f * w + x;
		vertices[3] = -0.5f * h + y;
		vertices[4] = -0.5f * w + x;
		vertices[5] = 0.5f * h + y;
		vertices[6] = 0.5f * w + x;
		vertices[7] = 0.5f * h + y;
		// Each of the four vertices gets the same RGBA color, filling all 16 entries of colors.
		for (int i = 0; i < 4; ++i) {
			colors[i * 4 + 0] = r;
			colors[i * 4 + 1] = g;
			colors[i * 4 + 2] = b;
			colors[i * 4 + 3] = a;
		}

		FloatBuffer polygonVertices = GraphicUtil.makeVerticesBuffer(vertices);
		FloatBuffer polygonColors = GraphicUtil.makeColorsBuffer(colors);

		// 位置を指定
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, polygonVertices);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		// 色を指定
		gl.glColorPointer(4, GL10.GL_FLOAT, 0, polygonColors);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);

		// The vertex and color arrays stay enabled after this draw.
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
	}

	public static final void drawTexture(GL10 gl, float x, float y, float w, float h, int tex,
			float r, float g, float b, float a) {
		drawTexture(gl, x, y, w, h, tex, 0, 0, 1, 1, r, g, b, a);
	}

	/**
	 * u, v is the texture origin and tex_w, tex_h its extent, laid out in the same corner order as
	 * the vertices; e.g. u=0.5, v=0, tex_w=0.5, tex_h=1 maps the right half of the texture, while
	 * 0, 0, 1, 1 maps all of it.
	 */
	public static final void drawTexture(GL10 gl, float x, float y, float w, float h, int tex,
			float u, float v, float tex_w, float tex_h,
			float r, float g, float b, float a) {
		vertices[0] = -0.5f * w + x;
		vertices[1] = -0.5f * h + y;
		vertices[2] = 0.5f * w + x;
		vertices[3] = -0.5f * h + y;
		vertices[4] = -0.5f * w + x;
		vertices[5] = 0.5f * h + y;
		vertices[6] = 0.5f * w + x;
		vertices[7] = 0.5f * h + y;
		for (int i = 0; i < 4; ++i) {
			colors[i * 4 + 0] = r;
			colors[i * 4 + 1] = g;
			colors[i * 4 + 2] = b;
			colors[i * 4 + 3] = a;
		}
		coords[0] = u;
		coords[1] = v;
		coords[2] = u + tex_w;
		coords[3] = v;
		coords[4] = u;
		coords[5] = v + tex_h;
		coords[6] = u + tex_w;
		coords[7] = v + tex_h;

		FloatBuffer polygonVertices = GraphicUtil.makeVerticesBuffer(vertices);
		FloatBuffer polygonColors = GraphicUtil.makeColorsBuffer(colors);
		FloatBuffer texCoords = GraphicUtil.makeCoordsBuffer(coords);

		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, tex);
		// ポリゴンの頂点情報に関連付ける
		gl.glVertexPointer(2 /* dimensional */, GL10.GL_FLOAT,
				0, polygonVertices);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glColorPointer(4, GL10.GL_FLOAT, 0, polygonColors);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		gl.glTexCoordPointer(2 /* dimensional */, GL10.GL_FLOAT, 0, texCoords);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		// Only texture coordinates and 2D texturing are switched off here; the vertex and color
		// arrays stay enabled.
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisable(GL10.GL_TEXTURE_2D);
	}

	/**
	 * Pushes the current matrix stack before multiplying, so each call must be matched by
	 * popMatrix to restore the previous matrix.
	 */
	public static final void pushShadowMatrix(GL10 gl,
			Vector3 l, Vector3 g, Vector3 n) {
		gl.glPushMatrix();
		Matrix.Shadow(matrix, l, g, n);
		gl.glMultMatrixf(matrix, 0);
	}

	public static final void popMatrix(GL10 gl) {
		gl.glPopMatrix();
	}

	/**
	 * Returns 0, a name glGenTextures never hands out, when decoding fails.
	 */
	public static final int loadTexture(GL10 gl, Resources res, int resId) {
		Bitmap bmp = BitmapFactory.decodeResource(res, resId, options);
		return bmp == null ? 0 : createTexture(gl, bmp, resId);
	}

	/**
	 * Reads the bitmap from assets, and resId only serves as the key given to TextureManager; an
	 * IOException is printed and leaves bmp null, so 0 is returned, and try-with-resources closes
	 * the stream either way.
	 */
	public static final int loadTexture(GL10 gl, Context context, String fileName, int resId) {
		AssetManager as = context.getResources().getAssets();
		Bitmap bmp = null;
		try (InputStream in = as.open(fileName)) {
			bmp = BitmapFactory.decodeStream(in, null, options);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bmp == null ? 0 : createTexture(gl, bmp, resId);
	}

	/**
	 * Generates one texture name and uploads the bitmap as level 0, with linear filtering for both
	 * minification and magnification. It then records the name under resId.
	 */
	final static int createTexture(GL10 gl, Bitmap bmp, int resId) {
		int[] textures = new int[1];

		gl.glGenTextures(1, textures, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);

		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
				GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
				GL10.GL_LINEAR);

		// Unbinding leaves no texture bound, so later texture calls cannot alter this one.
		gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
		// The bitmap is recycled, so callers must not use it after this call.
		bmp.recycle();

		TextureManager.addTexture(resId, textures[0]);

		return textures[0];
	}

	/**
	 * Scratch arrays refilled by every draw call and shared by all callers, so two overlapping
	 * draws would mix their data.
	 */
	private static float[] vertices = new float[8];
	private static float[] colors = new float[16];
	private static float[] coords = new float[8];
	/**
	 * Pools are keyed by array length, and Hashtable synchronizes each single get or put.
	 */
	private static Hashtable<Integer, FloatBuffer> verticesPool = new Hashtable<Integer, FloatBuffer>();
	private static Hashtable<Integer, FloatBuffer> colorssPool = new Hashtable<Integer, FloatBuffer>();
	private static Hashtable<Integer, FloatBuffer> coordsPool = new Hashtable<Integer, FloatBuffer>();
	private static Hashtable<Integer, FloatBuffer> normalPool = new Hashtable<Integer, FloatBuffer>();
	/**
	 * Holds the shadow matrix built for pushShadowMatrix, in the column-major layout glMultMatrixf
	 * reads.
	 */
	private static float[] matrix = new float[16];
	private static final BitmapFactory.Options options = new BitmapFactory.Options();

	static {
		// Keeps decoded bitmaps at their stored pixel size rather than scaling them for screen
		// density, and asks for 32-bit ARGB.
		options.inScaled = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inDither = true;
	}
}
