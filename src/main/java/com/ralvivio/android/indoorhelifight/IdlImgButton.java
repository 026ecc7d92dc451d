/*
 * An image button with a fixed background and a stretched image that fakes a press effect by
 * moving 4 pixels of padding. In the normal state the gap sits below the image. When the button is
 * pressed or disabled, the gap moves to the top, so the image shifts down.
 */
package com.ralvivio.android.indoorhelifight;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.ImageView;

public class IdlImgButton extends ImageButton {

	public IdlImgButton(Context context) {
		super(context);
		init();
	}
	public IdlImgButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	public IdlImgButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init(){
		setBackgroundResource(R.drawable.idl_button);
		setPadding(0, 0, 0, 4);
		setScaleType(ImageView.ScaleType.FIT_XY);
	}
	
	@Override
	protected void onDraw(Canvas canvas){
		if (isEnabled() && !isPressed()){
			setPadding(0, 0, 0, 4);
		} else {
			setPadding(0, 4, 0, 0);
		}
		super.onDraw(canvas);
	}
	

}
