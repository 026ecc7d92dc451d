/*
 * Hosts the spectator view: a full-screen GL surface drawn by a WatchRenderer, with input routed
 * to it. onCreate builds the renderer and surface, restores the selected zoom button from
 * Option.zoom and hands the renderer the room number from the launching intent. The lifecycle
 * callbacks switch the renderer's sound on and off and end its connection on pause. Back, Home and
 * the on-screen back button all ask the renderer to send an end-watch message. Touches drive both
 * the zoom and back MyButtons, whose zoom choice is saved to Option, and the renderer's camera
 * arrow buttons.
 */
package com.ralvivio.android.playing;

import android.app.Activity;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

public class WatchActivity extends Activity {

	private MyGLSurfaceView glSurfaceView;
	private WatchRenderer renderer;
	public Handler handler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// フルスクリーン
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	// タイトル非表示
		requestWindowFeature(Window.FEATURE_NO_TITLE);
    	//音量調節を変える
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);

    	// GLSurface
        renderer = new WatchRenderer(this);
        glSurfaceView = new MyGLSurfaceView(this);
        glSurfaceView.setRenderer(renderer);
        // Android requires requestWindowFeature to be called before content is set, which is why
        // setContentView comes after it.
        setContentView(glSurfaceView);
        
        // Option.zoom values 0 and 1 select the first two zoom buttons, and any other value falls
        // through to the third.
        if( Option.zoom == 0 ){
        	renderer.btn_zoom1.set_on();
        }else
        if( Option.zoom == 1){
        	renderer.btn_zoom2.set_on();
        }else{
        	renderer.btn_zoom3.set_on();
        }
        
		// Intentを取得
		Bundle extras = getIntent().getExtras(); 
		if(extras != null){
            // ルーム番号
            int	mNo;
            // The room number is read as a short extra and widened to int. If the extra is absent,
            // getShort returns 0.
            mNo = extras.getShort("ROOM_NO");
            renderer.setRoomNo(mNo);
        }
	}
	@Override
	public void onResume() {
		super.onResume();
        
		renderer.setSoundEnable(true);
		// Makes the user-presence check run on the next frame instead of waiting for its
		// countdown.
		renderer.forceAccessCheck();
		// A pending settings change is applied once here, and the flag is cleared so later resumes
		// do not apply it again.
		if( Option.setting_change ){
			Option.setLevel(Option.f_level);
			Option.setting_change = false;
		}
	}
	@Override
    public void onPause() {
        super.onPause();
		renderer.setSoundEnable(false);
		renderer.endConnect();
    }
	@Override
	protected void onStop(){
		super.onStop();
		if( Define.DEVELOP ){
			renderer.reset();
		}	
	}
	@Override
	protected void onDestroy() {
		renderer.cancelTimer();
		super.onDestroy();
	}

	//キーイベントを拾うために定義
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		boolean key = false;
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				Log.v("test", "バック送信");
				renderer.sendEndWatch();
				key = true;
			}
		}
		// Consuming Back after the end message is sent keeps the default back handling from
		// running, while other keys still go to the framework.
		return key || super.dispatchKeyEvent(event);
	}
	
	@Override
    public void onUserLeaveHint(){
		Log.v("test", "ホーム送信");
		// Leaving through Home also ends watching, just as Back does.
		renderer.sendEndWatch();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}
	
    @Override
	public boolean onTouchEvent(MotionEvent event) {
        // The masked action gives the event type, and the high byte gives which pointer changed.
        // For getAction() 0x0106 the action is 6 (ACTION_POINTER_UP) and the index is 1.
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        int index  = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) 
        		>> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        event.getPointerId(index);
        int count = 1;
        // Only ACTION_MOVE checks every pointer. For other actions the loop runs once, so button
        // press state is updated from pointer 0 alone.
        if(action == MotionEvent.ACTION_MOVE) {
         count = event.getPointerCount();
        }
 
        for(int i = 0; i < count; i++) {
         // ボタンの押下状態を更新
         final int x = (int)event.getX(i);
         final int y = (int)event.getY(i);
         renderer.btn_zoom1.check(x, y);
         renderer.btn_zoom2.check(x, y);
         renderer.btn_zoom3.check(x, y);
         renderer.btn_back.check(x, y);        
        }
        if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
         final int upX = (int)event.getX(index);
         final int upY = (int)event.getY(index);
         
         // All pressed highlights are cleared first. Then the lift position picks at most one
         // action, tested in the order zoom1, zoom2, zoom3, back.
         renderer.btn_zoom1.push_off();
         renderer.btn_zoom2.push_off();
         renderer.btn_zoom3.push_off();
         renderer.btn_back.push_off();

         if( renderer.btn_zoom1.is_on(upX,upY) ){
        	 // The zoom buttons act as a radio group: the chosen index, 0 to 2, is saved and only
        	 // its button stays on.
        	 Option.zoom = 0;
        	 Option.save(getApplicationContext());
        	 renderer.btn_zoom1.set_on();
        	 renderer.btn_zoom2.set_off();
        	 renderer.btn_zoom3.set_off();
         }else
         if( renderer.btn_zoom2.is_on(upX,upY) ){
        	 Option.zoom = 1;
        	 Option.save(getApplicationContext());
        	 renderer.btn_zoom1.set_off();
        	 renderer.btn_zoom2.set_on();
        	 renderer.btn_zoom3.set_off();
         }else
         if( renderer.btn_zoom3.is_on(upX, upY) ){
        	 Option.zoom = 2;
        	 Option.save(getApplicationContext());
        	 renderer.btn_zoom1.set_off();
        	 renderer.btn_zoom2.set_off();
        	 renderer.btn_zoom3.set_on();
         }else
         if( renderer.btn_back.is_on(upX,upY) ){
        	renderer.sendEndWatch();
         }
         
        }
 
		// For the camera arrows, a new pointer presses at its position, any lift or cancel
		// releases all four arrows, and a move tests every pointer again.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {

		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:{
			renderer.onTouch(event.getX(index), event.getY(index));
		}
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_CANCEL:{
			renderer.onLeave(event.getX(index), event.getY(index));
		}
			break;

		case MotionEvent.ACTION_MOVE: {
			final int pointerCount = event.getPointerCount();
			for (int i = 0; i < pointerCount; i++) {
				renderer.onTouch(event.getX(i), event.getY(i));
			}
			break;
		}
		}
		return super.onTouchEvent(event);
	}
    
}
