/*
 * Settings screen for the four slider percentages, flight mode, control mode and aircraft model,
 * backed by the static fields of Option. onCreate copies the Option values into the widgets; the
 * sliders, radio buttons and the Stick and model fields then hold the pending choice, and only the
 * OK button writes it back to Option and saves it. Cancel, the back key and onTimeout close the
 * screen without writing to Option. Data received while it is open goes to the inherited default
 * handling.
 */
package com.ralvivio.android.playing;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralvivio.android.indoorhelifight.AsyncReceiverActivity;
import com.ralvivio.android.indoorhelifight.MsgReader;
import com.ralvivio.android.indoorhelifight.R;
import com.ralvivio.android.indoorhelifight.RunnableToast;

import java.io.IOException;

/* *******************************************************************************
*
* SettingMenuActivity
*
******************************************************************************** */
public class SettingMenuActivity extends AsyncReceiverActivity {

	private SeekBar seekb_ail;
	private SeekBar seekb_ele;
	private SeekBar seekb_thr;
	private SeekBar seekb_rud;

	private TextView textb_ail;
	private TextView textb_ele;
	private TextView textb_thr;
	private TextView textb_rud;

	private ImageButton b_shoki;
	private ImageButton b_cancel;
	private ImageButton b_ok;
	
	private RadioGroup rdgMode;
	private RadioButton rdoMode1, rdoMode2, rdoMode3;
	private RadioButton rdoStick1, rdoStick2;
	private RadioButton rdoModel1, rdoModel2;
	private ImageView imgModel1, imgModel2;
	/**
	 * Pending control mode chosen with rdoStick1 or rdoStick2, copied to Option.ctrlMode only on
	 * OK.
	 */
	private int Stick; // 0:1 1:2
	private int model; // 0:1 1:2
	
	/**
	 * Created with the activity, so it posts to the thread that constructed it, the UI thread for
	 * an activity; onTimeout uses it to show its toast there.
	 */
	private Handler _handler = new Handler();
	
	// 現在の設定値を表示
	private void set_now_val() {
		// Slider progress is the percentage minus 50, so a stored 100% sits at progress 50 and a
		// stored 80% at 30.
		seekb_ail.setProgress(Option.ail_b_val-50);
		textb_ail.setText(String.format("%d%%", Option.ail_b_val));
		seekb_ele.setProgress(Option.ele_b_val-50);
		textb_ele.setText(String.format("%d%%", Option.ele_b_val));
		seekb_thr.setProgress(Option.thr_b_val-50);
		textb_thr.setText(String.format("%d%%", Option.thr_b_val));
		seekb_rud.setProgress(Option.rud_b_val-50);
		textb_rud.setText(String.format("%d%%", Option.rud_b_val));
	}

	// 初期値(100%)に戻す
	private void set_shoki_val() {
		// Only the sliders are reset and Option is untouched until OK; the mode and model choices
		// keep their current state.
		seekb_ail.setProgress(50);
		textb_ail.setText(String.format("%d%%", 100));
		seekb_ele.setProgress(50);
		textb_ele.setText(String.format("%d%%", 100));
		seekb_thr.setProgress(50);
		textb_thr.setText(String.format("%d%%", 100));
		seekb_rud.setProgress(50);
		textb_rud.setText(String.format("%d%%", 100));
	}

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView(R.layout.menu_setting7);

		seekb_ail = (SeekBar)findViewById( R.id.seekBar1 );
		seekb_ele = (SeekBar)findViewById( R.id.seekBar2 );
		seekb_thr = (SeekBar)findViewById( R.id.seekBar3 );
		seekb_rud = (SeekBar)findViewById( R.id.seekBar4 );

		textb_ail = (TextView)findViewById( R.id.seekBar1_val );	
		textb_ele = (TextView)findViewById( R.id.seekBar2_val );	
		textb_thr = (TextView)findViewById( R.id.seekBar3_val );	
		textb_rud = (TextView)findViewById( R.id.seekBar4_val );	

		b_shoki  = (ImageButton)findViewById( R.id.b_shoki );	
		b_cancel = (ImageButton)findViewById( R.id.b_cancel );	
		b_ok     = (ImageButton)findViewById( R.id.b_ok );
		
		rdgMode    = (RadioGroup)findViewById(R.id.rdgMode);
		rdoMode1   = (RadioButton)findViewById(R.id.rdoMode1);
		rdoMode2   = (RadioButton)findViewById(R.id.rdoMode2);
		rdoMode3   = (RadioButton)findViewById(R.id.rdoMode3);
		rdoStick1  = (RadioButton)findViewById(R.id.rdoStick1);
		rdoStick2  = (RadioButton)findViewById(R.id.rdoStick2);
		rdoModel1  = (RadioButton)findViewById(R.id.rdoModel1);
		rdoModel2  = (RadioButton)findViewById(R.id.rdoModel2);
		imgModel1 = (ImageView)findViewById(R.id.imgModel1);	
		imgModel2  = (ImageView)findViewById(R.id.imgModel2);

		// Only the third flight mode enables the four sliders. The listener is set before the
		// initial selection below so that this selection, when it changes the checked button, also
		// sets the sliders' enabled state.
		rdgMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				boolean enabled = (checkedId == R.id.rdoMode3);
				seekb_ail.setEnabled(enabled);
				seekb_ele.setEnabled(enabled);
				seekb_thr.setEnabled(enabled);
				seekb_rud.setEnabled(enabled);
			}
		});	
		// フライトモード設定		
		switch (Option.flightMode) {
			case 0:		rdoMode1.setChecked(true); break;
			case 1:		rdoMode2.setChecked(true); break;
			case 2:		rdoMode3.setChecked(true); break;
			// An unknown stored mode is shown as the second mode.
			default:	rdoMode2.setChecked(true); break;
		}
		
		b_shoki.setOnClickListener( new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				set_shoki_val();
			}
		});

		b_cancel.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Restoring the stored values undoes any slider moves; Option itself was never
				// changed.
				set_now_val();
				finish();
			}
		});

		b_ok.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Converts back to percentages, e.g. progress 30 stores 80.
				Option.ail_b_val  = seekb_ail.getProgress() + 50;
				Option.ele_b_val  = seekb_ele.getProgress() + 50;
				Option.thr_b_val  = seekb_thr.getProgress() + 50;
				Option.rud_b_val  = seekb_rud.getProgress() + 50;
				Option.ctrlMode = Stick;
				Option.model = model;
				// Stays 1, the second mode, when no flight-mode button is checked.
				int mode = 1;
				switch( rdgMode.getCheckedRadioButtonId() ) {
					case R.id.rdoMode1:	mode = 0;	break;
					case R.id.rdoMode2:	mode = 1;	break;
					case R.id.rdoMode3:	mode = 2;	break;
				}
				Option.flightMode = mode;
				// オプション値を保存
				Option.save(getApplicationContext());
				// 画面を閉じる
				finish();
			}
		});

		// ラジオボタン
		Stick = Option.ctrlMode;
		// Stick and model are plain fields set by click listeners, and updateRadioMode and
		// updateRadioModel set both buttons of a pair from them, so exactly the matching button is
		// checked, or neither if the stored value is not 0 or 1.
		updateRadioMode();
		rdoStick1.setOnClickListener(new OnClickListenerStick(0));
		rdoStick2.setOnClickListener(new OnClickListenerStick(1));
		
		// 機体選択
		model = Option.model;
		updateRadioModel();
		rdoModel1.setOnClickListener(new OnClickListenerModel(0));
		rdoModel2.setOnClickListener(new OnClickListenerModel(1));
		// Tapping a model picture selects that model just as its radio button does.
		imgModel1.setOnClickListener(new OnClickListenerModel(0));
		imgModel2.setOnClickListener(new OnClickListenerModel(1));

		// The sliders are filled before their change listeners are attached; later setProgress
		// calls from the buttons also pass through onProgressChanged, which writes the same text.
		set_now_val();

		seekb_ail.setOnSeekBarChangeListener(new OnValueChangeListener(textb_ail));
		seekb_ele.setOnSeekBarChangeListener(new OnValueChangeListener(textb_ele));
		seekb_thr.setOnSeekBarChangeListener(new OnValueChangeListener(textb_thr));
		seekb_rud.setOnSeekBarChangeListener(new OnValueChangeListener(textb_rud));

	}
	
	private class OnValueChangeListener implements SeekBar.OnSeekBarChangeListener {
		private TextView _txt;
		
		public OnValueChangeListener(TextView txt) {
			_txt = txt;
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Shows the percentage the progress stands for, progress plus 50.
			_txt.setText(String.format("%d%%", progress + 50));
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {}
	}


	/**
	 * Mode 選択
	 */
	private class OnClickListenerStick implements View.OnClickListener {
		private int _Stick;

		public OnClickListenerStick(int Stick) {
			_Stick = Stick;
		}

		@Override
		public void onClick(View v) {
			Stick = _Stick;
			updateRadioMode();
		}
	}	

	private void updateRadioMode() {
		rdoStick1.setChecked(Stick == 0);
		rdoStick2.setChecked(Stick == 1);
	}
	
	/**
	 * 機種選択
	 */
	private class OnClickListenerModel implements View.OnClickListener {
		private int _model;

		public OnClickListenerModel(int model) {
			_model = model;
		}

		@Override
		public void onClick(View v) {
			model = _model;
			updateRadioModel();
		}
	}

	private void updateRadioModel() {
		rdoModel1.setChecked(model == 0);
		rdoModel2.setChecked(model == 1);
	}

	/**
	 * キーイベント
	 */
	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event ) {

		// Back behaves like Cancel; false is returned for every key, so the event is reported as
		// not handled.
		if ( keyCode == KeyEvent.KEYCODE_BACK ) {
			set_now_val();
			finish();
		}
		return false;
	}

	// ****************************************************************
	// ライフサイクルイベント
	// ****************************************************************
	@Override
	protected void onStop() {
    	super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onTimeout(int comId) {
		// After the inherited timeout handling, an error toast is queued on _handler, result code
		// 1 is set and the screen closes.
		super.onTimeout(comId);
		// 受信エラー
		_handler.post(new RunnableToast(this, R.string.errServerDisconnect2, true));
		// 呼び出し元へ中止を通知する
		setResult(1, null);
		finish();
	}

	@Override
	protected void onReceive(byte[] data, int port) {
		MsgReader reader = new MsgReader(data);
		try {
			// The first short of each message is its result code; it goes with the port to
			// onDefaultReceive, and a read failure is only printed.
			short resultCode = reader.readShort();
			onDefaultReceive(resultCode, port);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
