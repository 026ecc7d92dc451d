/*
 * Renders watch mode: the shared BaseRenderer scene seen from a fixed spectator position, with
 * four on-screen arrows that turn the camera, a back button and the room number. Each frame it
 * turns the camera for any held arrow within limits, counts down to a periodic connection-check
 * message, and counts down to a presence check. That check drops users who sent no update since
 * the previous check. Incoming updateUser and addNewUser calls mark users present and give them a
 * slot in the Global.users table. Timer hooks only cancel, and a shot that strikes a balloon
 * triggers a shock and disappears.
 */
package com.ralvivio.android.playing;

import android.content.res.Resources;
import android.util.Log;

import com.ralvivio.android.indoorhelifight.Global;
import com.ralvivio.android.indoorhelifight.MsgMaker;
import com.ralvivio.android.indoorhelifight.R;
import com.ralvivio.android.indoorhelifight.User;

import java.util.Iterator;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class WatchRenderer extends BaseRenderer {
	private WatchActivity mContext;
	
	private RendererButton btnDown;
	private RendererButton btnUp;
	private RendererButton btnRight;
	private RendererButton btnLeft;
	
	public MyButton btn_back;
	
	private int roomNo;
	private int texRoom;
	private int[] texNum;
	
	// ヘリ接続チェックまでのフレーム数
	private int _checkConnectCount = 1800;
	// ユーザごとのアクセス有無
	private boolean[] _userAccess = new boolean[4];
	/**
	 * Frames left until the next presence check; it is reset to 300 after each check and set to 0
	 * by forceAccessCheck. _userAccess holds one flag per Global.users slot, so it needs at least
	 * as many entries as that table has.
	 */
	private int _accessCheckCount = 300;
	/**
	 * The slot to overwrite next when every user slot is taken; it cycles 0, 1, 2, 3.
	 */
	private int _nextForceEntry = 0;
	public WatchRenderer(WatchActivity context) {
		super(context);
		mContext = context;
		
		roomNo = 0;
		texNum = new int[10];
		
		pause = false;
		startEffect=0;
		
		btn_back = new MyButton(3);
		
		// Resets the shared user table to four slots before any user messages arrive.
		Global.InitUsers(4, -1);
		// メインループを開始
		setActive(true);
	}
	
	

	// メイン描画
	@Override
	public void onDrawFrame(GL10 gl) {
		super.onDrawFrame(gl);
		// カメラ更新
		
		workV.set(camera.getDirection());
		
		// Half a degree in radians, about 0.0087, applied on each frame an arrow is held, so the
		// turning speed depends on the frame rate.
		float rad = (float)(Math.PI/180.0f)*0.5f;
		// Vertical turning stops once the y of the view direction, copied into workV above, passes
		// 0.5 in one direction or -0.9 in the other.
		if( btnUp.isOn() ){
			if( workV._y < 0.5f ){

				camera.rotateTargetVertical(-rad);
			}
		}
		if( btnDown.isOn() ){
			if( workV._y > -0.9f ){

				camera.rotateTargetVertical(rad);
			}
		}
		if( btnLeft.isOn() ){
			// Horizontal turning is allowed only while the camera's Y angle stays inside the two
			// bounds.
			if( camera.getAngleY() > -2.9670596f ){

				camera.rotateTargetHorizontal(-rad);
			}
		}
		if( btnRight.isOn() ){
			if( camera.getAngleY() < -1.7453293f ){

				camera.rotateTargetHorizontal(rad);
			}
		}
		
		// ヘリ接続チェック
		_checkConnectCount--;
		// Every 1800 frames a connection-check message is sent and the counter restarts.
		if( _checkConnectCount <= 0 ){
			Log.v("test", "check connect");
			MsgMaker msg = new MsgMaker( Global.ID_CHECK_CONNECT );
			msgSender.send(msg.getBytes());
			
			_checkConnectCount = 1800;
		}
		
		// ユーザアクセスチェック
		_accessCheckCount--;
		// An enabled slot survives only if checkUserAccess marked it since the previous check;
		// unmarked users are removed from otherUser and their slot is freed. Every flag is then
		// cleared for the next window. If nobody is left, the balloons are cleared and the motor
		// sound stops; otherwise the motor plays at level 1.0.
		if( _accessCheckCount <= 0 ){
			Log.v("test", "access check");
			
			boolean exist = false;
			for( int i = 0; i < Global.users.length; i++ ){
				User user = Global.users[i];
				if( user.isEnable() ){
					// 接続確認
					if( !_userAccess[i] ){
						
						Log.v("test", "remove " +user.getId());
						otherUser.remove(Integer.valueOf(user.getId()));
						user.remove();
					}
					else{
						exist = true;
					}
				}
				
				_userAccess[i] = false;
			}
			
			// 誰も登録されていなければエフェクト停止
			if( !exist ){
				
				// 既存のボールーン削除
				balloon.clear();
				mSe.stopMotor();
			}
			else{
				mSe.playMotor(1.0f);
			}
			
			_accessCheckCount = 300;
		}
	}
	
	// ユーザ接続チェックを即時実行
	public void forceAccessCheck(){
		// Zero makes the next onDrawFrame decrement the counter to -1 and run the check at once.
		_accessCheckCount = 0;
	}
	// ユーザ稼働チェック設定
	public void checkUserAccess( int userId ){
		// Only the first enabled slot holding this id is marked, and an unknown id leaves every
		// flag untouched.
		for( int i = 0; i < Global.users.length; i++ ){
			User user = Global.users[i];
			if( user.isEnable() ){
				if( user.getId() == userId ){
					_userAccess[i] = true;
					break;
				}
			}
		}
	}
	
	@Override
	public void updatePlayer() {
		
		detectCollisionShot();
	}

	@Override
	protected boolean checkAlreadyReceived(int seriesNo) {
		return false;
	}

	@Override
	public Vector3 calLightPos(Vector3 work) {
		
		// Ignores its argument and returns the shared workV, so the caller must copy the result
		// before workV is used again.
		return workV.set(light[0]).mul(100.0f);
	}

	@Override
	public ObjectCollision findHeli(int id) {
		
		return otherUser.get(id);
	}
	/**
	 * Each timer hook here only cancels, so no countdown timer runs in watch mode.
	 */
	@Override
	protected void startTimer() {
		cancelTimer();
	}
	@Override
	protected void startStartLimitTimer() {
		cancelTimer();
		
	}
	@Override
	protected void startEndLimitTimer() {
		cancelTimer();
	}
	@Override
	public Vector3 calUserHumanPos(Vector3 pOut) {
		// The watcher stands at a per-field position taken from Define.WATCHER and indexed by
		// fieldType.
		pOut.set(Define.WATCHER[fieldType]);
		return pOut;
	}
	@Override
	public Vector3 calUserStartPos(Vector3 pOut) {
		
		pOut.set(0.0f,Define.HUMAN[fieldType]._y,0);
		return pOut;
	}
	
	public void sendEndWatch(){
		// Nothing is sent once finish is set, and the message carries a single zero byte.
		if( !finish ){
			MsgMaker msg = new MsgMaker(Global.ID_END_WATCH);
			msg.writeByte(0);
			msgSender.send(msg.getBytes());
		}
	}
	
	public void setRoomNo(int val){
		roomNo = val;
	}
	@Override
	public void drawTime(GL10 gl){
	}
	@Override
	public void renderButton(GL10 gl){
		super.renderButton(gl);
		btnUp.render(gl);
		btnDown.render(gl);
		btnRight.render(gl);
		btnLeft.render(gl);
		
		btn_back.draw();
	}
	@Override
	public void renderRoomNo(GL10 gl){
		int bx = mWidth-100;
		GraphicUtil.drawTexture(gl,bx-136,16,256,32,texRoom,1,1,1,1);
		int[] no = new int[2];
		// Exactly two digits are drawn, each indexing the ten-entry texNum, so only room numbers 0
		// to 99 fit. For 7 the digits are 0 and 7; for 42 they are 4 and 2.
		no[0] = roomNo/10;
		no[1] = roomNo%10/1;

		
		for(int i=0;i<no.length;i++){
			GraphicUtil.drawTexture(gl,bx+i*16,16,16,32,texNum[no[i]],1,1,1,1);
		}
	}
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		super.onSurfaceChanged(gl, width, height);
		mSe.stopMotor();
		// The arrows form a plus shape on a 96-pixel grid anchored 250 pixels from the
		// bottom-right corner. For a 1280x720 surface the grid starts at (1030,470): up at
		// (1126,470), down at (1126,662), left at (1030,566) and right at (1222,566).
		float x = width-250;
		float y = height-250;

		float w = 96;
		float h = 96;
		
		btnUp.setPos(x+w,y,w,h);
		btnDown.setPos(x+w,y+h*2,w,h);
		btnLeft.setPos(x,y+h,w,h);
		btnRight.setPos(x+w*2,y+h,w,h);
		
		///////////////////////
        int padding = (int)(height*0.1f);
        
        // The back button's size follows the screen height. At 1280x720 its height is 72 and its
        // width 95, and it sits at (1223,86).
        int btn_h   = padding;
		int btn_w   = (int)(btn_h*1.333f);
		int btn_x   = (int)(width - btn_w*0.6f);
		int btn_y   = (int)(padding*1.2f);
		
		btn_back.set_pos(btn_x, btn_y);
		
		
		
		// The start-watch acknowledgement is sent each time onSurfaceChanged runs.
		MsgMaker msg = new MsgMaker(Global.ID_START_WATCH_OK);
		msgSender.send(msg.getBytes());
	}
	
	@Override
	public void onLoading(GL10 gl, EGLConfig config) {
		super.onLoading(gl, config);
		
		// The four arrow buttons are created only here, so onDrawFrame, onTouch, onLeave and
		// renderButton all need onLoading to have run first.
		Resources res = mContext.getResources();
		
		///////////
		btnUp = new RendererButton(GraphicUtil.loadTexture(gl,res, R.drawable.cam_up_on),GraphicUtil.loadTexture(gl,res, R.drawable.cam_up_off));
		btnDown = new RendererButton(GraphicUtil.loadTexture(gl,res, R.drawable.cam_dn_on),GraphicUtil.loadTexture(gl,res, R.drawable.cam_dn_off));
		btnLeft = new RendererButton(GraphicUtil.loadTexture(gl,res, R.drawable.cam_lt_on),GraphicUtil.loadTexture(gl,res, R.drawable.cam_lt_off));
		btnRight = new RendererButton(GraphicUtil.loadTexture(gl,res, R.drawable.cam_rt_on),GraphicUtil.loadTexture(gl,res, R.drawable.cam_rt_off));
		
		//////////
		btn_back.init(gl, context.getResources(), R.drawable.back, R.drawable.back_on);
        //////////
		texNum[0] = GraphicUtil.loadTexture(gl,res, R.drawable.n0);
		texNum[1] = GraphicUtil.loadTexture(gl,res, R.drawable.n1);
		texNum[2] = GraphicUtil.loadTexture(gl,res, R.drawable.n2);
		texNum[3] = GraphicUtil.loadTexture(gl,res, R.drawable.n3);
		texNum[4] = GraphicUtil.loadTexture(gl,res, R.drawable.n4);
		texNum[5] = GraphicUtil.loadTexture(gl,res, R.drawable.n5);
		texNum[6] = GraphicUtil.loadTexture(gl,res, R.drawable.n6);
		texNum[7] = GraphicUtil.loadTexture(gl,res, R.drawable.n7);
		texNum[8] = GraphicUtil.loadTexture(gl,res, R.drawable.n8);
		texNum[9] = GraphicUtil.loadTexture(gl,res, R.drawable.n9);
		
		texRoom = GraphicUtil.loadTexture(gl,res, R.drawable.room_no);
	}

	public void onTouch(float x, float  y) {
		btnUp.update((int)x, (int)y);
		btnDown.update((int)x, (int)y);
		btnLeft.update((int)x, (int)y);
		btnRight.update((int)x, (int)y);

	}

	public void onLeave(float x, float  y) {
		// Releases all four arrows no matter which pointer lifted.
		btnUp.leave();
		btnDown.leave();
		btnLeft.leave();
		btnRight.leave();
	}
	
	
	
	
	@Override
	public void updateBalloon(){
		
		// 当たり判定
		Iterator<Integer> i = balloon.keySet().iterator();
		while( i.hasNext() ){
			int id      = i.next();
			ObjectBalloon obj = balloon.get(id);
			
			// 弾を触れらた
			ParticleBase[] shot = particleShot.access();
			// Each enabled shot is compared with the balloon by squared distance against 1 plus
			// half its size times Define.BASE. The first hit sends a shock at the shot's position
			// along its reversed velocity with strength 10, removes the shot and ends testing for
			// that balloon.
			for( int j = 0; j < shot.length; j++ ){
				if( shot[j] != null && shot[j].isEnable() ){
					ParticleShot s = (ParticleShot)shot[j];
					
					workV.set(obj.pos);
					workV.sub(s.pos);
					float len = workV.lengthSq();
					float hit = s.getSize()*Define.BASE/2.0f;
					
					if( len < 1.0f + hit ){
						workV.set(s.vel).mul(-1);
						shock(s.pos._x,s.pos._y,s.pos._z, workV, 10);
						s.remove();
						break;
					}
				}
			}
		}
	}
	
	@Override
	public boolean updateUser(int userId, float x, float y, float z,
			float qt, float qx,float qy,float qz) {
		
		// The user is marked present after the base update, which keeps them from being dropped at
		// the next check.
		super.updateUser(userId, x, y, z, qt, qx, qy, qz);
		// ユーザアクセスチェック
		checkUserAccess(userId);
		
		return true;
	}
	
	@Override
	public boolean addNewUser(int userId, float x, float y, float z,
			float qt, float qx,float qy,float qz,int type) {
		
		//ヘリが新たに追加された
		entryNewUser(userId,type);
		
		// entryNewUser has just placed this id in Global.users, so the checkUserAccess call below
		// can find it.
		super.addNewUser(userId, x, y, z, qt, qx, qy, qz, type);
		
		// ユーザアクセスチェック
		checkUserAccess(userId);
		
		return true;
	}
	
	// 新しいユーザを登録
	public void entryNewUser( int userId , int type ){
		
		// The method works in three steps. An id already in an enabled slot is kept as it is;
		// otherwise the first disabled slot takes it; otherwise slots are overwritten in turn.
		for( int i = 0; i < Global.users.length; i++ ){
			User user = Global.users[i];
			if( user.isEnable() ){
				if( user.getId() == userId ){
					Log.v("test", "既存");
					return;
				}
			}
		}
		
		for( int i = 0; i < Global.users.length; i++ ){
			User user = Global.users[i];
			if( !user.isEnable() ){
				Log.v("test", "空きに挿入 : " + i + " タイプ:" + type);
				user.set(userId, "" ,0 ,type);
				user.setPos(i);
				return;
			}
		}
		
		// 空きが無ければ順番に上書き
		Log.v("test", "強制更新 : " + _nextForceEntry);
		// Forced entries rotate through slots 0 to 3, so after slot 3 the next one goes to slot 0.
		// The %4 matches the four slots made by Global.InitUsers(4, -1).
		Global.users[_nextForceEntry].set(userId, "", 0 ,type );
		Global.users[_nextForceEntry].setPos(_nextForceEntry);
		_nextForceEntry = (_nextForceEntry+1)%4;
	}
}
