/*
 * Holds one on-screen textured button: init loads its off and on textures, and set_pos derives an
 * inclusive hit box from the shared static width and height. draw picks the texture by the on flag
 * and tints it while pushed. check and is_on test touch points only while draw_act is set.
 */
package com.ralvivio.android.playing;

import android.content.res.Resources;

import javax.microedition.khronos.opengles.GL10;

public class MyButton {
	public MyButton(int no) {
		btn_no = no;
		push = false;
	}

	public void init(GL10 gl, Resources res, int res_id_off, int res_id_on) {
		gl10 = gl;
		tex_off = GraphicUtil.loadTexture(gl, res, res_id_off);
		tex_on = GraphicUtil.loadTexture(gl, res, res_id_on);
	}

	public void set_on() {
		on = true;
	}

	public void set_off() {
		on = false;
	}
	
	public void draw_act(boolean sts) {
		draw_act = sts;
	}

	/**
	 * width and height must be set before this call; halves use integer division, so xpos 100 with
	 * width 64 gives bounds 68..132.
	 */
	public void set_pos(int x_pos, int y_pos) {
		xpos = x_pos;
		ypos = y_pos;
		left = xpos - width / 2;
		right = xpos + width / 2;
		top = ypos - height / 2;
		bot = ypos + height / 2;
	}

	public void push_on() {
		push = true;
	}

	public void push_off() {
		push = false;
	}

	public void test(){
		
	}
	
	public void draw() {
		if (draw_act == true) {
			int tex = tex_off;
			if (on) {
				tex = tex_on;
			}
	
			if (push) {
				GraphicUtil.drawTexture(gl10, xpos, ypos, width, height, tex, 0.3f, 0.3f, 1.0f, 1.0f);
			} else {
				GraphicUtil.drawTexture(gl10, xpos, ypos, width, height, tex, 1.0f, 1.0f, 1.0f, 1.0f);
			}
		}
	}

	public void check(int x, int y) {
		if(draw_act==true){
			// push is recomputed from the point only while the button is drawn; otherwise it keeps
			// its last value.
			push = false;
			if (left <= x && x <= right && top <= y && y <= bot) {
				push = true;
			}
		}
	}

	public boolean is_on(int x, int y) {
		return (draw_act==true && left <= x && x <= right && top <= y	&& y <= bot);
	}

	private int left, right, top, bot;
	private int xpos, ypos;
	static int width, height;
	private int btn_no;
	private int tex_on;
	private int tex_off;
	private boolean on;
	private boolean push;
	private boolean draw_act;
	private GL10 gl10;

	{
		on = false;
		draw_act = true;
	}
}
