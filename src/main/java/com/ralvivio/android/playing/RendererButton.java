/*
 * Draws a textured button centered on a point and tracks whether a touch position lies inside it,
 * choosing the on or off texture from that state.
 */
package com.ralvivio.android.playing;

import javax.microedition.khronos.opengles.GL10;

public class RendererButton {	
	// 描画変数
	private float _x;
	private float _y;
	private float _w;
	private float _h;
	
	private int _texOn;
	private int _texOff;
	private boolean _isOn;

	public RendererButton(int texOn, int texOff) {
		_texOn = texOn;
		_texOff = texOff;

		_x = 0;
		_y = 0;
		_w = 0;
		_h = 0;

		_isOn = false;
	}
	
	public void setPos(float x, float y, float w, float h) {
		_x = x;
		_y = y;
		_w = w;
		_h = h;
	}
	
	public void render(GL10 gl) {
		GraphicUtil.drawTexture(gl, _x, _y, _w, _h, (isOn() ? _texOn : _texOff), 1.0f, 1.0f, 1.0f, 1.0f);
	}

	public void update(int x, int y) {
		// Half-open box around the center: with _x=100 and _w=40, x from 80 up to 119 counts as
		// inside.
		if (_x-_w/2<=x && x<_x+_w/2 && _y-_h/2<=y && y<_y+_h/2) {
			_isOn = true;
		}
		else {
			_isOn = false;
		}
	}

	public void leave() {
		_isOn = false;
	}

	public boolean isOn() {
		return _isOn;
	}
}
