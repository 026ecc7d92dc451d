/*
 * Hosts the game's GL view. It hands touches to the renderer and keeps on-screen zoom and 3D
 * buttons in step with Option, saving each change at once. onCreate wires the renderer into the
 * surface view, lights the buttons that match the stored zoom and 3D flag, and starts the timer
 * from the TIME extra. Touches first drive those overlay buttons and then reach
 * renderer.onTouch/onLeave, with eventIdMemory remembering which control each pointer grabbed on
 * touch-down. Resume turns sound on and reapplies the level after a settings change; pause mutes
 * and ends the connection; Back asks before leaving the room.
 */
package com.ralvivio.android.playing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.ralvivio.android.indoorhelifight.R;

import java.util.Hashtable;
import java.util.Map;

/**
 * アクティビティ描画設定
 */
public class PlayingActivity extends Activity {
	private MyGLSurfaceView glSurfaceView;
	private MyRenderer renderer;
	/**
	 * Maps pointer id to the control type returned by renderer.onTouch on touch-down; only
	 * pointers that hit a responsive area get an entry.
	 */
	private Map<Integer , Integer> 	eventIdMemory		= new Hashtable<Integer, Integer>();
	public Handler handler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//全画面表示
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		//タイトルバー解除
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		//音量コントロール種別指定
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		renderer = new MyRenderer(this);
		glSurfaceView = new MyGLSurfaceView(this);
		glSurfaceView.setRenderer(renderer);
		
		setContentView(glSurfaceView);

		// Zoom values 0 to 3 map to the three fixed zoom buttons and the auto button; any other
		// value lights none.
		if ( Option.zoom == 0 ) {
			renderer.btn_zoom1.set_on();
		} else if ( Option.zoom == 1 ) {
			renderer.btn_zoom2.set_on();
		} else if ( Option.zoom == 2 ) {
			renderer.btn_zoom3.set_on();
		} else if ( Option.zoom == 3 ) {
			renderer.btn_zoom_auto.set_on();
		}
		
		//3D-on/off初期表示
		if ( Option.f_level == 2 ) {
			if ( Option.isIdleUp() ) {
				renderer.btn_3d_on.set_on();
			} else {
				renderer.btn_3d_off.set_on();
			}
		} else {
			renderer.btn_3d_off.draw_act(false);
			renderer.btn_3d_on.draw_act(false);
		}
		
		// A missing TIME key makes getByte return 0.
		Bundle data = getIntent().getExtras();
		if ( data != null ) {
			byte time = data.getByte("TIME");
			renderer.setTimer(time);
		}		
	}

	@Override
	public void onResume(){
		super.onResume();
		//音声再生許可
		renderer.setSoundEnable(true);
		renderer.playMotor();
		
		// Rebuilds the physics from the possibly changed balance values, then clears the flag so
		// this runs only once per change.
		if (Option.setting_change) {
			Option.setLevel(Option.f_level);
			Option.setting_change = false;
		}
	}
	
	@Override
	public void onPause(){
		super.onPause();	
				
		//音声再生禁止
		renderer.setSoundEnable(false);
		
		//通信切断
		renderer.endConnect();
	}

	@Override
	protected void onStop(){
		super.onStop();	
		
		// Only in DEVELOP builds does stopping the activity reset the renderer.
		if( Define.DEVELOP ){
			renderer.reset();
		}
	}
	@Override
	protected void onDestroy() {
		renderer.cancelTimer();
		super.onDestroy();
	}	

    @Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		
    	// Back is consumed here so the system never finishes the activity itself; during loading
    	// the room is left at once without asking.
    	if (event.getAction() == KeyEvent.ACTION_DOWN
			&& event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
    		
			if ( ! renderer.isLoading() ) {	 //ロード中は確認ダイアログを出さない
				showYesNoDialog();
			} else {
				renderer.sendRoomout();
			}

			return true;
		}
		return super.dispatchKeyEvent(event);
	} 
	
    // super は呼ばない
    @Override
    public void onUserLeaveHint() {
    	Log.v("test", "ホーム送信");
    	// Leaving through Home skips the confirmation and forces the room exit.
    	renderer.sendForceRoomout();
    }

    @Override
	public void onConfigurationChanged(Configuration params) {
		super.onConfigurationChanged(params);
	}

	@Override
	public boolean onTouchEvent(MotionEvent p_event) {
		int action = p_event.getAction() & MotionEvent.ACTION_MASK;
		// Index of the pointer that went down or up, packed into the action bits; it only means
		// something for down and up actions.
		int pointer = (p_event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >>> MotionEvent.ACTION_POINTER_ID_SHIFT;
		int inputId = p_event.getPointerId(pointer);
		// Move events carry every pointer, so all are hit-tested; other actions test only pointer
		// index 0.
		int numPointers = 1;
		if (action == MotionEvent.ACTION_MOVE) {
			numPointers = p_event.getPointerCount();
		}
		for (int pos = 0; pos < numPointers; pos++) {
			int x = (int)p_event.getX(pos);
			int y = (int)p_event.getY(pos);
			renderer.btn_zoom1.check(x, y);
			renderer.btn_zoom2.check(x, y);
			renderer.btn_zoom3.check(x, y);
			renderer.btn_zoom_auto.check(x, y);

			renderer.btn_3d_on.check(x, y);
			renderer.btn_3d_off.check(x, y);
		}

		// On release every button's pressed look is cleared, then only the first button under the
		// lifted pointer is applied, in the order zoom 1, zoom 2, zoom 3, auto, 3D off, 3D on.
		if ( action == MotionEvent.ACTION_UP
				|| action == MotionEvent.ACTION_POINTER_UP ) {
			//MotionEventの持ちうる座標は全てpixel単位。ウィンドウ外かどうかはMotionEvent側だけでは判定できない
			int x = (int)p_event.getX(pointer);
			int y = (int)p_event.getY(pointer);
			renderer.btn_zoom1.push_off();
			renderer.btn_zoom2.push_off();
			renderer.btn_zoom3.push_off();
			renderer.btn_zoom_auto.push_off();

			renderer.btn_3d_on.push_off();
			renderer.btn_3d_off.push_off();

			// Each zoom branch leaves exactly one of the four zoom buttons lit and saves right
			// away.
			if( renderer.btn_zoom1.is_on(x, y) ){
				Option.zoom = 0;
				Option.save(this.getApplicationContext());
				renderer.btn_zoom1.set_on();
				renderer.btn_zoom2.set_off();
				renderer.btn_zoom3.set_off();
				renderer.btn_zoom_auto.set_off();
			} else if ( renderer.btn_zoom2.is_on(x, y) ) {
				Option.zoom = 1;
				Option.save(this.getApplicationContext());
				renderer.btn_zoom1.set_off();
				renderer.btn_zoom2.set_on();
				renderer.btn_zoom3.set_off();
				renderer.btn_zoom_auto.set_off();
			} else if ( renderer.btn_zoom3.is_on(x, y) ) {
				Option.zoom = 2;
				Option.save(this.getApplicationContext());
				renderer.btn_zoom1.set_off();
				renderer.btn_zoom2.set_off();
				renderer.btn_zoom3.set_on();
				renderer.btn_zoom_auto.set_off();
			} else if ( renderer.btn_zoom_auto.is_on(x, y) ) {
				Option.zoom = 3;//Auto
				Option.save(this.getApplicationContext());
				renderer.btn_zoom1.set_off();
				renderer.btn_zoom2.set_off();
				renderer.btn_zoom3.set_off();
				renderer.btn_zoom_auto.set_on();
			} else if ( renderer.btn_3d_off.is_on(x, y) ) {
				// Sets both the live flag and its saved copy, so the choice is written by save and
				// survives the next setLevel.
				Option.setIdleUp(false);
				Option.save_idle_up = false;
				Option.save(this.getApplicationContext());
				renderer.btn_3d_off.set_on();
				renderer.btn_3d_on.set_off();
			} else if ( renderer.btn_3d_on.is_on(x, y) ) {
				Option.setIdleUp(true);
				Option.save_idle_up = true;
				Option.save(this.getApplicationContext());
				renderer.btn_3d_off.set_off();
				renderer.btn_3d_on.set_on();
			}
		}
		
		// Runs apart from the button handling, so a touch on a button can also reach the renderer.
		switch (p_event.getAction() & MotionEvent.ACTION_MASK) {
		case  MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN: {
			// -1 means no control is held yet; the renderer returns the control it hit.
			int type = renderer.onTouch(p_event.getX(pointer), p_event.getY(pointer), -1);
			//　何も反応しないエリアはidなし
			if (type != -1) {
				eventIdMemory.put(inputId, type);
			}
			break;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP: {
			if (eventIdMemory.containsKey(inputId)) {
				// Lets go of the control this pointer grabbed, then forgets the pointer so a
				// reused id starts clean.
				renderer.onLeave(p_event.getX(pointer), p_event.getY(pointer), eventIdMemory.get(inputId));
				eventIdMemory.remove(inputId);
			}
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			int numPointers2 = p_event.getPointerCount();
			// Each tracked pointer is forwarded with its stored control type, and the returned
			// type is ignored.
			for (int pointer2 = 0; pointer2 < numPointers2; pointer2++) {
				inputId = p_event.getPointerId(pointer2);
				if (eventIdMemory.containsKey(inputId)) {
					renderer.onTouch(p_event.getX(pointer2), p_event.getY(pointer2), eventIdMemory.get(inputId));
				}
			}
			break;
		}
		case MotionEvent.ACTION_CANCEL: {
			// The system took the gesture: every control still held is let go.
			for (int type : eventIdMemory.values()) {
				// Every held control gets the coordinates of the action's pointer, not its own.
				renderer.onLeave(p_event.getX(pointer), p_event.getY(pointer), type);
			}
			eventIdMemory.clear();
			break;
		}
		}
		
	 	return super.onTouchEvent(p_event);
	}

	private void showYesNoDialog() {
		// Honeycomb and later use a DialogFragment; older versions build a plain AlertDialog. Both
		// send the room exit on Yes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			DialogFragment fragment = new AlertYesNoDialogFragment();
			fragment.show(getFragmentManager(), "test");
		} else {
			AlertDialog dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.strFinish)
					.setPositiveButton(R.string.strYes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Log.v("test", "バック送信");
									renderer.sendRoomout();
								}
							}
							)
					.setNegativeButton(R.string.strNo,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									return;
								}
							}
							)
					.create();
			dialog.show();
		}
	}
	
	/**
	 * Static nested class so it holds no hidden activity reference; it reaches the renderer by
	 * casting getActivity, so it only works inside PlayingActivity.
	 */
	public static class AlertYesNoDialogFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog dialog = new AlertDialog.Builder(getActivity())
			.setTitle(R.string.strFinish)
			.setPositiveButton(R.string.strYes,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Log.v("test", "バック送信");
							((PlayingActivity) getActivity()).renderer.sendRoomout();
							AlertYesNoDialogFragment.this.dismiss();
						}
					}
					)
			.setNegativeButton(R.string.strNo,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							AlertYesNoDialogFragment.this.dismiss();
							return;
						}
					}
					)
					.create();
			return dialog;
		}
	}

}
