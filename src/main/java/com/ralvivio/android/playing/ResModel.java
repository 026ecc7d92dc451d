/*
 * Loads a textured triangle model from an asset text file and draws it with OpenGL ES client
 * arrays, either textured or as a flat translucent black shadow. The file holds a number, a
 * texture name, a vertex count followed by one x,y,z,u,v line per vertex, then a normal count
 * followed by one x,y,z line per normal. A model loaded with a base model reads only its own
 * texture and shares the base model's Vertices object. The enable flag is set only after a load
 * succeeds, and both draw methods do nothing while it is false.
 */
package com.ralvivio.android.playing;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class ResModel {
	private boolean enable;
	private int no;
	private Vertices vertex;
	private int texture;
	
	public ResModel() {
		init();
	}
	public ResModel(GL10 gl, Context context, String filename ) {
		init();
		loadFile( gl, context, filename );
	}
	public ResModel(GL10 gl, Context context, String fileGroup, ResModel baseModel ) {
		init();
		loadFile( gl, context, fileGroup, baseModel );
	}

	private void init() {
		no       = 0;
		vertex = new Vertices();
		texture  = 0;
		enable = false;
	}

	/** 
	 * ファイルより、頂点座標配列（vertex）,色配列(color),テクスチャー座標配列（coord）
	 * 法線配列(normal)、テクスチャー(texture)を読み込む。
	 */
	public boolean loadFile(GL10 gl, Context context, String filename ) {
		return loadFile( gl, context, filename, null );
	}
	public boolean loadFile(GL10 gl, Context context, String filename, ResModel baseModel ) {
		// Cleared first so that a failed load leaves both draw methods inert, even though texture
		// may already have been replaced.
		enable = false;
		AssetManager assets = context.getResources().getAssets();
		
		try ( InputStream fin = assets.open(filename);
				BufferedReader reader = new BufferedReader( new InputStreamReader(fin) ) ) {
			no = Integer.parseInt( reader.readLine() );
			String textureName = reader.readLine();
			// テクスチャーの読み込み
			texture = GraphicUtil.loadTexture(gl, context, textureName, no);
			// 頂点情報読み込み
			if( baseModel != null ) {
				// Only the reference is stored, so both models draw the same arrays, and the rest
				// of this file is not read.
				vertex = baseModel.vertex;
			}
			else {
				vertex = loadVertices( reader );
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		enable = true;
		return true;
	}
	private Vertices loadVertices( BufferedReader reader )
	throws NumberFormatException, IOException {
		Vertices v = new Vertices();
		// 頂点配列読み込み
		v.vertexNum = Integer.parseInt( reader.readLine() );
		v.vertices = new float[ v.vertexNum * 3 ];
		v.colors = new float[ v.vertexNum * 4 ];
		v.coords = new float[ v.vertexNum * 2 ];
		for( int i=0; i < v.vertexNum; i++ ) {
			// Fields 0 to 2 are the position and 3 to 4 the texture coordinate; fields after the
			// fifth are ignored, and every vertex color is set to opaque white because the file
			// carries none.
			String[] vals = reader.readLine().split( "," ); 
			v.vertices[ i*3 + 0 ] = Float.parseFloat( vals[ 0 ] );
			v.vertices[ i*3 + 1 ] = Float.parseFloat( vals[ 1 ] );
			v.vertices[ i*3 + 2 ] = Float.parseFloat( vals[ 2 ] );
			v.coords[ i*2 + 0 ] = Float.parseFloat( vals[ 3 ] );
			v.coords[ i*2 + 1 ] = Float.parseFloat( vals[ 4 ] );
			v.colors[ i*4 + 0 ] = 1.0f;
			v.colors[ i*4 + 1 ] = 1.0f;
			v.colors[ i*4 + 2 ] = 1.0f;
			v.colors[ i*4 + 3 ] = 1.0f;
		}
		// 法線読み込み
		v.normalsNum = Integer.parseInt( reader.readLine() );
		v.normals = new float[ v.normalsNum * 3 ];
		for( int i=0; i < v.normalsNum; i++ ) {
			String[] vals = reader.readLine().split( "," ); 
			v.normals[ i*3 + 0 ] = Float.parseFloat( vals[ 0 ] );
			v.normals[ i*3 + 1 ] = Float.parseFloat( vals[ 1 ] );
			v.normals[ i*3 + 2 ] = Float.parseFloat( vals[ 2 ] );
		}
		return v;
	}

	/**
	 * モデルデータを描画する。
	 * @param gl
	 */
	public void draw(GL10 gl) {
		if( enable ) {
			// Each call binds the texture, points the vertex, color, texture-coordinate and normal
			// arrays at buffers made from the Vertices arrays, draws, then disables those arrays
			// and texturing again so later drawing starts from that state.
			gl.glEnable( GL10.GL_TEXTURE_2D );
			// テクスチャーをセット
			gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);

			// 頂点配列を登録
			FloatBuffer polygonVertices = GraphicUtil.makeVerticesBuffer(vertex.vertices);
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, polygonVertices);
			gl.glEnableClientState( GL10.GL_VERTEX_ARRAY );
			// 色配列を登録
			FloatBuffer polygonColors = GraphicUtil.makeColorsBuffer(vertex.colors);
			gl.glColorPointer(4, GL10.GL_FLOAT, 0, polygonColors);
			gl.glEnableClientState( GL10.GL_COLOR_ARRAY );
			// テクスチャー配列を登録
			FloatBuffer texCoords = GraphicUtil.makeCoordsBuffer(vertex.coords);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoords);
			gl.glEnableClientState( GL10.GL_TEXTURE_COORD_ARRAY );
			// 法線配列を登録
			if( vertex.normals != null ) {
				FloatBuffer normal = GraphicUtil.makeNormalsBuffer(vertex.normals);
				gl.glNormalPointer(GL10.GL_FLOAT, 0, normal);
				gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
			}
			// 描画するポリゴンの設定
			gl.glDrawArrays(GL10.GL_TRIANGLES, 0, vertex.vertexNum);
			// 後始末
			gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
			gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
			gl.glDisable( GL10.GL_TEXTURE_2D );
		}
	}

	/**
	 * モデル影を描画する。
	 * @param gl
	 * @param a
	 */
	public void drawShadow(GL10 gl, float a) {
		// Draws positions only, in black with alpha a and without texture; the current color stays
		// black with alpha a after the call.
		if( enable ) {
			// 頂点配列を登録
			FloatBuffer polygonVertices = GraphicUtil.makeVerticesBuffer(vertex.vertices);
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, polygonVertices);
			gl.glEnableClientState( GL10.GL_VERTEX_ARRAY );
			gl.glColor4f(0.0f, 0.0f, 0.0f, a );
			// 描画するポリゴンの設定
			gl.glDrawArrays(GL10.GL_TRIANGLES, 0, vertex.vertexNum);
			// 後始末
			gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		}
	}


	/**
	 * 頂点配列格納クラス
	 */
	public class Vertices {
	    /**
	     * Number of vertices; vertices, colors and coords hold three, four and two floats per
	     * vertex.
	     */
	    public int vertexNum;
	    public float[] vertices; // 頂点配列(各頂点のローカル3次元座標：[X軸,Y軸,Z軸]*[頂点番号])
	    public float[] colors;   // 頂点配列(各頂点の色：R,G,B,A）
	    public float[] coords;   // テクスチャの座標（[X軸,Y軸]*[頂点番号]）
	    public int normalsNum;
	    public float[] normals;  // 法線ベクトル(各頂点の法線ベクトル：[X,Y,Z]*[法線番号])
	    
	    public Vertices() {
	    	vertexNum  = 0;
	    	vertices = null;
	    	colors     = null;
	    	coords   = null;
	    	normalsNum = 0;
	    	normals  = null;
	    }
	}
}
