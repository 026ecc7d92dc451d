/*
 * Drives and draws the local player's helicopter in a fight match. Each frame, updatePlayer reads
 * four virtual levers, or fixed values from an auto-pilot state machine, then moves the helicopter
 * and bounces it off the field walls, floor and ceiling. It then fires shots, resolves collisions
 * and eases the camera. onTouch and onLeave move the lever positions, and the getLever methods
 * turn them into control values through exponential. MsgMaker messages report position every
 * SEND_SPAN calls, plus shots, hits, bombs and balloon state. life, immortal and effectEndCount
 * form a death and respawn cycle; onLoading creates obj, so it must run before updating or
 * drawing.
 */
package com.ralvivio.android.playing;

import android.util.Log;

import com.ralvivio.android.indoorhelifight.Global;
import com.ralvivio.android.indoorhelifight.MsgMaker;
import com.ralvivio.android.indoorhelifight.R;

import java.util.Iterator;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 描画を行うレンダラークラス
 */
public class MyRenderer extends BaseRenderer {
	/**
	 * Activity used here only to reach resources when loading textures.
	 */
	private PlayingActivity mContext;
	
	//---------------------------------------------------------------------
	//	定数
	//---------------------------------------------------------------------
	/** 送信間隔 */
	static final int	SEND_SPAN	= 3;
	//---------------------------------------------------------------------
	//	自機
	//---------------------------------------------------------------------
	/** 自機のオブジェクト */
	private ObjectHelicopter obj;
	
	/** 次の送信まで */
	private int sendTime		= 0;
	/** ショットの残りカウント */
	private int shooting		= 0;
	/** 送信シーケンス番号 */
	private int sendSeriesNo	= 0;
	/** 次に作る風船ID */
	private int nextBalloonId	= 1;
	
	//---------------------------------------------------------------------
	//	テクスチャID
	//---------------------------------------------------------------------
	/** カーソルテクスチャ */
	private int texCursor;
	/**
	 * Box texture drawn as the thin tinted axis bars across each lever frame.
	 */
	private int texCursor2;
	/** フレームテクスチャ */
	private int texFrame;
	/** リロード表示 */
	private int texLoading;
	/**
	 * Heart drawn once per remaining life by renderLife.
	 */
	private int texHeart;
	/**
	 * Marker drawn inside the scope for each visible target.
	 */
	private int texAimIcon;
	/**
	 * Scope frame, drawn rotated by the helicopter's roll in renderScope.
	 */
	private int texAimFrame;
	//---------------------------------------------------------------------
	//	サイズ
	//---------------------------------------------------------------------
	private float LEVER_SIZE;
	/**
	 * Pad frame size: the lever span plus 60 scaled pixels. All of these sizes are screen pixels
	 * computed in onSurfaceChanged.
	 */
	private float FRAME_SIZE;
	/**
	 * Both pads share the vertical span LEVER_TOP..LEVER_BOTTOM. Horizontally they use
	 * L_LEFT..L_RIGHT and R_LEFT..R_RIGHT.
	 */
	private float LEVER_TOP;
	private float LEVER_BOTTOM;
	private float LEVER_L_LEFT;
	private float LEVER_L_RIGHT;
	private float LEVER_R_LEFT;
	private float LEVER_R_RIGHT;
	/**
	 * Pad centres, used to draw the frames and as rest positions for the levers.
	 */
	private float LEVER_L_CX;
	private float LEVER_L_CY;
	private float LEVER_R_CX;
	private float LEVER_R_CY;
	
	/** 左側レバーの位置 */
	private float leverLX;
	/**
	 * Lever positions are touch points clamped into their pad by onTouch, and are recentred by the
	 * leave methods.
	 */
	private float leverLY;
	/** 右側レバーの位置 */
	private float leverRX;
	private float leverRY;
	/**
	 * Control values captured in updatePlayer. renderInputFrame reuses them to tint the bars, so
	 * the bars show the last simulated frame.
	 */
	private float pos_lx;
	private float pos_ly;
	private float pos_rx;
	private float pos_ry;
	
	/** ライフ表示位置 */
	private int lifeDrawPos = 0;
	
	/**
	 * Selects whether updatePlayer pins the helicopter to the user's spot (POS_LOCK), only on X
	 * and Z (XZ_LOCK) or only on Y (Y_LOCK). It starts as PLAY.
	 */
	private Option.MODE mode;

	/**
	 * Frames left in the death effect. Any positive value makes isEffectEnd true.
	 */
	private int effectEndCount;
	/**
	 * Once true, sendPosition stops sending and neither room-out method sends again.
	 */
	private boolean roomOut = false;
	
	/**
	 * Frames of invulnerability after reset. hitPlayer ignores hits while it is positive, and
	 * renderHeli blinks the helicopter.
	 */
	private long immortal;
	/**
	 * Remaining hits. reset sets it to LIFE_MAX and renderLife draws one heart each.
	 */
	private long life;

	/**
	 * These buttons get their images in onLoading and their positions in onSurfaceChanged, and
	 * both are needed before they are drawn.
	 */
	public MyButton btn_3d_off;
	public MyButton btn_3d_on;
	public MyButton btn_zoom_auto;

	/**
	 * Last recorded touch-down, used by onTouch to detect a double tap.
	 */
	private long  lastTouchDownTime;
	private float lastTouchDownX;
	private float lastTouchDownY;

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 */
	public MyRenderer(PlayingActivity context) {
		super(context);
		
		mContext		= context;
		effectEndCount	= 0;
		mode			= Option.MODE.PLAY;
		sendSeriesNo    = 0;
		lastTouchDownTime = 0l;
		lastTouchDownX = 0.0f;
		lastTouchDownY = 0.0f;

		btn_3d_off		= new MyButton(4);
		btn_3d_on		= new MyButton(5);
		btn_zoom_auto	= new MyButton(7);
	}
	
	/**
	 * 現在位置と姿勢を送る
	 */
	@Override
	public void sendPosition() {
		// The conditions are checked in order, so sendTime counts down on every call unless
		// roomOut is set, including during the death effect. Starting from 0, the first call sends
		// and sets 3; the next calls give 2, 1, 0, so every third call sends. updateBalloon treats
		// sendTime == SEND_SPAN as a sign that a position was just sent.
		if (!roomOut && --sendTime <= 0 && !isEffectEnd()) {
			sendPosition(obj.pos, obj.quat);
			sendTime = SEND_SPAN;
		}
	}
	
	/**
	 * States of an automatic recovery manoeuvre. For each direction, step 1 tilts the helicopter
	 * and step 2 runs until it is upright again. STABLE lasts a single frame.
	 */
	private enum AUTO_PILOT {
		NORMAL,
		U1,
		U2,
		D1,
		D2,
		R1,
		R2,
		L1,
		L2,
		STABLE,
	}
	private AUTO_PILOT autoPilot = AUTO_PILOT.NORMAL;
	/**
	 * Used two ways. In a manoeuvre it counts frames until STABLE is forced, and both steps share
	 * one budget of AUTO_PILOT_FINISH. In NORMAL it counts frames before a new manoeuvre may
	 * start.
	 */
	private int autoPilotCooldown = 0;
	/**
	 * Advances the auto-pilot one frame. Turning the option off drops straight back to NORMAL
	 * without a cooldown.
	 */
	private void updateAutoPilotState() {
		if (!Option.isAutoPilotEnable()) {
			autoPilot = AUTO_PILOT.NORMAL;
			autoPilotCooldown = 0;
			return;
		}
		switch (autoPilot) {
		case NORMAL:
			if (autoPilotCooldown > 0) {
				--autoPilotCooldown;
			} else {
				// getLeverLV and getLeverRH read the real levers here because the state is still
				// NORMAL. The checks run up, down, right, left, and the first lever past the
				// threshold wins.
				if (getLeverLV() >= Define.AUOT_PILOT_TO_STEP1_VAL) {
					autoPilot = AUTO_PILOT.U1;
					autoPilotCooldown = Define.AUTO_PILOT_FINISH;
					break;
				}
				if (getLeverLV() <= - Define.AUOT_PILOT_TO_STEP1_VAL) {
					autoPilot = AUTO_PILOT.D1;
					autoPilotCooldown = Define.AUTO_PILOT_FINISH;
					break;
				}
				if (getLeverRH() >= Define.AUOT_PILOT_TO_STEP1_VAL) {
					autoPilot = AUTO_PILOT.R1;
					autoPilotCooldown = Define.AUTO_PILOT_FINISH;
					break;
				}
				if (getLeverRH() <= - Define.AUOT_PILOT_TO_STEP1_VAL) {
					autoPilot = AUTO_PILOT.L1;
					autoPilotCooldown = Define.AUTO_PILOT_FINISH;
					break;
				}
			}
			break;
		case U1:
		case D1:
		case R1:
		case L1:
			// Step 1 ends when the shared budget runs out, or moves on to step 2 once the
			// helicopter's up axis has tipped below AUTO_PILOT_TO_STEP2_VAL.
			if (--autoPilotCooldown <= 0) {
				autoPilot = AUTO_PILOT.STABLE;
			} else {
				if (workV.set(obj.getAxisY())._y < Define.AUTO_PILOT_TO_STEP2_VAL) {
					switch (autoPilot) {
					case U1: autoPilot = AUTO_PILOT.U2; break;
					case D1: autoPilot = AUTO_PILOT.D2; break;
					case R1: autoPilot = AUTO_PILOT.R2; break;
					case L1: autoPilot = AUTO_PILOT.L2; break;
					}
				}
			}
			break;
		case U2:
		case D2:
		case R2:
		case L2:
			// Step 2 ends when the up axis rises back above AUTO_PILOT_TO_STABLE_VAL or when the
			// budget runs out.
			if (--autoPilotCooldown <= 0) {
				autoPilot = AUTO_PILOT.STABLE;
			} else {
				if (workV.set(obj.getAxisY())._y > Define.AUTO_PILOT_TO_STABLE_VAL) {
					autoPilot = AUTO_PILOT.STABLE;
				}
			}
			break;
		// Returns to manual control and blocks a new manoeuvre for AUTO_PILOT_COOLDOWN frames.
		case STABLE:
			autoPilot = AUTO_PILOT.NORMAL;
			autoPilotCooldown = Define.AUTO_PILOT_COOLDOWN;
			break;
		}
	}
	
	/**
	 * プレイヤーを更新
	 */
	@Override
	public void updatePlayer() {
		// Runs before the levers are read, so every getLever call this frame sees the new state.
		updateAutoPilotState();
		boolean playShock = false;
		// While paused, inactive or in the end effect, the helicopter does not fly. A running end
		// effect counts down; when it runs out, endEffectEnd resets the player, so the helicopter
		// respawns after the 90-frame end effect.
		if (pause || !isActive() || isEffectEnd()) {
			if (isEffectEnd() && --effectEndCount == 0) {
				endEffectEnd();
			}
		} else {
			// The start-effect and invulnerability counters only tick while the game is actually
			// flying.
			if (startEffect > 0) startEffect--;
			if (immortal > 0) immortal--;
			//---------------------------------------------------------------------
			//	落下による衝撃だったらtrue
			//---------------------------------------------------------------------
			boolean isFall	= obj.isFall();
			//---------------------------------------------------------------------
			//	移動更新
			//---------------------------------------------------------------------
			pos_lx = getLeverLH();
			pos_ly = getLeverLV();
			pos_rx = getLeverRH();
			pos_ry = getLeverRV();
			obj.update(pos_lx, pos_ly, pos_rx, pos_ry, Define.FIELD_HEIGHT[fieldType]);
			// Motor pitch follows the throttle value, which runs from 0 to 1. In 3D mode |2l - 1|
			// makes both ends fast and the middle slow: l = 0.25 gives 0.5 and a rate of 1.125.
			float l = getLeverRV();
			if (Option.is3DMode()) {
				l = Math.abs(l * 2 - 1);
			}
			mSe.setMotorRate(1.0f + 0.25f * l);
			// workV now holds this seat's human position, which the lock modes copy, with a fixed
			// offset on Z.
			calUserHumanPos(workV);
			if (mode == Option.MODE.POS_LOCK) {
				obj.pos.set(workV).add(0, 0, -5.681818f);
			} else if(mode == Option.MODE.XZ_LOCK) {
				obj.pos._x	= workV._x;
				obj.pos._z	= workV._z + -5.681818f;
			} else if(mode == Option.MODE.Y_LOCK) {
				obj.pos._y	= workV._y;
			}
			// The field is a square of side FIELD[fieldType] centred on the origin. Each axis that
			// leaves it is clamped to the edge, its velocity is replaced by BoundVel pointing
			// inward, and a shock is spawned half a unit outside the wall with its normal facing
			// into the field.
			if(obj.pos._x < -Define.FIELD[fieldType] / 2) {
				obj.pos._x	= -Define.FIELD[fieldType] / 2;
				obj.vel._x	= BoundVel;
				shock(obj.pos._x - 0.5f, obj.pos._y + 0.5f, obj.pos._z, workV2.set(1, 0, 0), 10);
				mSe.playShockOnce();
			}
			if(obj.pos._x > Define.FIELD[fieldType] / 2) {
				obj.pos._x	= Define.FIELD[fieldType] / 2;
				obj.vel._x	= - BoundVel;
				shock(obj.pos._x + 0.5f, obj.pos._y + 0.5f, obj.pos._z, workV2.set(-1, 0, 0), 10);
				mSe.playShockOnce();
			}
			if(obj.pos._z < -Define.FIELD[fieldType] / 2) {
				obj.pos._z	= -Define.FIELD[fieldType] / 2;
				obj.vel._z	= BoundVel;
				shock(obj.pos._x, obj.pos._y + 0.5f, obj.pos._z - 0.5f, workV2.set(0, 0, 1), 10);
				mSe.playShockOnce();
			}
			if(obj.pos._z > Define.FIELD[fieldType] / 2) {
				obj.pos._z	= Define.FIELD[fieldType] / 2;
				obj.vel._z	= - BoundVel;
				shock(obj.pos._x, obj.pos._y + 0.5f, obj.pos._z + 0.5f, workV2.set(0, 0, -1), 10);
				mSe.playShockOnce();
			}
			// This bounce ignores tilt and is separate from the tilt-based floor check below, so
			// both can run in the same frame.
			if(isFall && obj.pos._y <= Define.HELI_HEIGHT) {
				obj.vel._y	= BoundVel;
				shock(obj.pos._x, obj.pos._y - 0.5f, obj.pos._z, workV2.set(0, 1, 0), 10);
				mSe.playShockOnce();
			}
			// At the ceiling, the helicopter bounces down if its up axis y is above -0.5. Between
			// -0.75 and -0.5 it scrapes instead, with a single spark and the looping shock sound.
			// Further inverted, nothing happens.
			if(obj.pos._y >= Define.FIELD_HEIGHT[fieldType]) {
				if (obj.getAxisY()._y > -0.5f) {
					obj.vel._y	= - BoundVel;
					shock(obj.pos._x, obj.pos._y - 0.5f, obj.pos._z, workV2.set(0, -1, 0), 10);
					mSe.playShockOnce();
				} else if (obj.getAxisY()._y > -0.75f) {
					workV.set(obj.getAxisY());
					float ay = workV._y;
					// 傾きから接触点までの水平距離を求める
					float rs = (float)((0.35f + 0.5f * ay) / Math.tan(Math.acos(ay)));
					workV._y = 0.0f;
					// If the axis has unit length: with ay = -0.6, the tilt term is 0.05 /
					// tan(acos(-0.6)) ≈ -0.04, and the horizontal part 0.8 times 1.5 adds 1.2, so
					// the spark lands about 1.16 away, toward the tilt. The offset is capped at 3.
					rs += workV.length() * 1.5f;
					if (rs > 3.0f) {
						rs = 3.0f;
					}
					workV.normalize();
					workV.mul(rs);
					shock(obj.pos._x + workV._x, obj.pos._y + 0.5f, obj.pos._z + workV._z, workV2.set(0, 1, 0), 1);
					playShock = true;
				}
			} else if(obj.pos._y <= Define.HELI_HEIGHT) {
				// On the floor, an up axis y below 0.5 means the helicopter is tipped over, so it
				// bounces up.
				if (obj.getAxisY()._y < 0.5f) {
					obj.vel._y	= BoundVel;
					shock(obj.pos._x, obj.pos._y + 0.5f, obj.pos._z, workV2.set(0, 1, 0), 10);
					mSe.playShockOnce();
				} else if (obj.getAxisY()._y < 0.75f) {
					workV.set(obj.getAxisY());
					float ay = workV._y;
					// 傾きから接触点までの水平距離を求める
					float rs = (float)((0.35f + 0.5f * ay) / Math.tan(Math.acos(ay)));
					workV._y = 0.0f;
					// With ay = 0.6, the term is 0.65 / 1.333 ≈ 0.49, plus 0.8 × 0.5 = 0.4, giving
					// about 0.89. Any result over 1.2 puts the spark directly under the centre.
					rs += workV.length() * 0.5f;
					if (rs > 1.2f) {
						rs = 0.0f;
					}
					workV.normalize();
					workV.mul(rs);
					shock(obj.pos._x + workV._x, obj.pos._y - 0.5f, obj.pos._z + workV._z, workV2.set(0, 1, 0), 1);
					playShock = true;
				}
			}
			// Shots are spawned before shot collisions are tested, and helicopter-to-helicopter
			// contact is tested last.
			playerShot();
			detectCollisionShot(); // ショットとするコリジョン
			detectCollisionObj(); // 機械同士のコリジョン
		}
		// The scrape loop is re-decided every frame, and it stops while paused or dead because
		// playShock stays false.
		if (playShock) {
			mSe.playShock();
		} else {
			mSe.stopShock();
		}
		//---------------------------------------------------------------------
		//	カメラセット
		//---------------------------------------------------------------------
		Vector3.Lerp(workV, camera.getTarget(), obj.pos, Define.CAMERA_SPEED);
		camera.setTarget(workV);
		calUserHumanPos(workV);
		if (Option.zoom == 3) {
			float y = workV._y;
			Vector3.Lerp(workV, workV, camera.getTarget(), 0.5f);
			workV._y = y;
		}
		Vector3.Lerp(workV2, camera.getPosition(), workV, 0.1f);
		camera.setPosition(workV2);
	}
	
	/**
	 * 機体を描く
	 * @param gl GLオブジェクト
	 * @return boolean 実際に描いたらtrue
	 */
	@Override
	public boolean renderHeli(GL10 gl) {
		//---------------------------------------------------------------------
		//	ヘリを描く
		//---------------------------------------------------------------------
		boolean drawObj = false;
		// Hidden during the death effect. While immortal is positive, the helicopter is drawn only
		// on even counts, so it blinks every frame. The return value tells the caller whether it
		// was drawn.
		if (!isEffectEnd()) {
			if (immortal % 2 < 1) {
				drawObj = true;
			}
		}
		if (drawObj) {
			obj.draw(gl);
		}
		return drawObj;
	}
	
	/**
	 * 影を描く
	 * @param gl GLオブジェクト
	 */
	@Override
	public void renderShadow(GL10 gl) {
		if(!isEffectEnd()) {
			// Picks the same model entry the helicopter was built from, by player type and seat.
			int type	= Global.player.getType();
			int pos		= Global.player.getPos();
			obj.pushMatrix(gl);
			mdlHeli[type][pos].drawShadow(gl, 0.25f);
			prop[type][pos].drawShadow(gl, 0.15f);
			obj.popMatrix(gl);
		}
	}
	
	/**
	 * ライトの位置を算出して返します。
	 * @param work 作業用変数
	 */
	@Override
	public Vector3 calLightPos(Vector3 work) {
		// The argument is not used. The result is the shared workV, set 100 units along the light
		// direction from the helicopter, so callers must read it before workV is reused.
		return workV.set(light[0]).mul(100.0f).add(obj.pos);
	}
	
	/**
	 * 回転翼を描く
	 * @param gl GLオブジェクト
	 */
	@Override
	public void renderRotor(GL10 gl) {
		//---------------------------------------------------------------------
		//	プロペラを描く
		//---------------------------------------------------------------------
		obj.pushMatrix(gl);
		// Rotors come from the prop table with the same indices as the body model.
		prop[Global.player.getType()][Global.player.getPos()].draw(gl);
		obj.popMatrix(gl);
	}
	
	/**
	 * 操作フレームを描く
	 * @param gl GLオブジェクト
	 */
	@Override
	public void renderInputFrame(GL10 gl) {
		float b;
		// Left pad. The vertical bar at leverLX shows the rudder and turns from green to white as
		// |pos_lx| × 5 reaches 1. The horizontal bar shows whichever value the left vertical axis
		// drives.
		GraphicUtil.drawTexture(gl, LEVER_L_CX, LEVER_L_CY, FRAME_SIZE, FRAME_SIZE, texFrame, 1, 1, 1, 0.5f);
		b = Math.abs(pos_lx) * 5;
		GraphicUtil.drawTexture(gl, leverLX, LEVER_L_CY, 12, FRAME_SIZE - 10, texCursor2, b, 1, b, 0.8f);
		// In ctrlMode 0 the left vertical axis is the elevator. Otherwise it is the throttle,
		// because getLeverRV reads leverLY in mode 1.
		if (Option.ctrlMode == 0) {
			b = Math.abs(pos_ly) * 2;
			GraphicUtil.drawTexture(gl, LEVER_L_CX, leverLY, FRAME_SIZE - 10, 12, texCursor2, b, 1, b, 0.8f);
		} else if (Option.is3DMode()) {
			// 3D throttle: above 0.5 the bar fades toward blue, so pos_ry = 0.75 gives b = 0.5.
			// Below 0.5 it fades toward magenta, and 0 is pure magenta.
			if (pos_ry >= 0.5f) {
				b = (float)(1.0 - (pos_ry - 0.5) * 2);
				GraphicUtil.drawTexture(gl, LEVER_L_CX, leverLY, FRAME_SIZE - 10, 12, texCursor2, b, b, 1, 0.8f);
			} else {
				b = pos_ry * 2;
				GraphicUtil.drawTexture(gl, LEVER_L_CX, leverLY, FRAME_SIZE - 10, 12, texCursor2, 1, b, 1, 0.8f);
			}
		} else {
			// Plain throttle: red falls as throttle rises, so full throttle is cyan.
			b = (float)(1.0 - pos_ry);
			GraphicUtil.drawTexture(gl, LEVER_L_CX, leverLY, FRAME_SIZE - 10, 12, texCursor2, b, 1, 1, 0.8f);
		}
		GraphicUtil.drawTexture(gl, leverLX, leverLY, 32, 32, texCursor, 1, 1, 1, 1.0f);
		
		// With lockZRot the right pad has no horizontal bar, and its cursor stays on the pad's
		// centre line.
		if (Option.lockZRot) {
			GraphicUtil.drawTexture(gl, LEVER_R_CX, LEVER_R_CY, FRAME_SIZE, FRAME_SIZE, texFrame, 1, 1, 1, 0.5f);
			// The right vertical axis is the throttle in mode 0 and the elevator in mode 1. This
			// throttle bar does not use the 3D colouring.
			if (Option.ctrlMode == 0) {
				b = (float)(1.0 - pos_ry);
				GraphicUtil.drawTexture(gl, LEVER_R_CX, leverRY, FRAME_SIZE - 10, 12, texCursor2, b, 1, 1, 0.8f);
			} else {
				b = Math.abs(pos_ly) * 2;
				GraphicUtil.drawTexture(gl, LEVER_R_CX, leverRY, FRAME_SIZE - 10, 12, texCursor2, b, 1, b, 0.8f);
			}
			GraphicUtil.drawTexture(gl, LEVER_R_CX, leverRY, 32, 32, texCursor, 1, 1, 1, 1.0f);
		} else {
			GraphicUtil.drawTexture(gl, LEVER_R_CX, LEVER_R_CY, FRAME_SIZE, FRAME_SIZE, texFrame, 1, 1, 1, 0.5f);
			// The aileron bar turns white as |pos_rx| × 2 reaches 1.
			b = Math.abs(pos_rx) * 2;
			GraphicUtil.drawTexture(gl, leverRX, LEVER_R_CY, 12, FRAME_SIZE - 10, texCursor2, b, 1, b, 0.8f);
			if (Option.ctrlMode == 0) {
				if (Option.is3DMode()) {
					if (pos_ry >= 0.5f) {
						b = (float)(1.0 - (pos_ry - 0.5) * 2);
						GraphicUtil.drawTexture(gl, LEVER_R_CX, leverRY, FRAME_SIZE - 10, 12, texCursor2, b, b, 1, 0.8f);
					} else {
						b = pos_ry * 2;
						GraphicUtil.drawTexture(gl, LEVER_R_CX, leverRY, FRAME_SIZE - 10, 12, texCursor2, 1, b, 1, 0.8f);
					}
				} else {
					b = (float)(1.0 - pos_ry);
					GraphicUtil.drawTexture(gl, LEVER_R_CX, leverRY, FRAME_SIZE - 10, 12, texCursor2, b, 1, 1, 0.8f);
				}
			} else {
				b = Math.abs(pos_ly) * 2;
				GraphicUtil.drawTexture(gl, LEVER_R_CX, leverRY, FRAME_SIZE - 10, 12, texCursor2, b, 1, b, 0.8f);
			}
			GraphicUtil.drawTexture(gl, leverRX, leverRY, 32, 32, texCursor, 1, 1, 1, 1.0f);
		}
	}

	/**
	 * ボタンを描く
	 * @param gl GLオブジェクト
	 */
	@Override
	public void renderButton(GL10 gl) {
		super.renderButton(gl);
		
		btn_3d_off.draw();
		btn_3d_on.draw();
		btn_zoom_auto.draw();
	}

	/**
	 * ライフを描く
	 * @param gl GLオブジェクト
	 */
	@Override
	public void renderLife(GL10 gl) {
		// Each heart is 32 × spriteScale wide, drawn left to right from lifeDrawPos.
		for (int i = 0; i < life; i++) {
			GraphicUtil.drawTexture(gl, i * 32 * spriteScale + lifeDrawPos, 16 * spriteScale, 32 * spriteScale, 32 * spriteScale, texHeart, 1, 1, 1, 1.0f);
		}
	}
	
	/**
	 * IDの機体を取得
	 * @param id ID
	 * @return 機体
	 */
	@Override
	public ObjectCollision findHeli(int id) {
		// The player's own id maps to the local helicopter; any other id is looked up among the
		// other users.
		return id == Global.player.getId() ? obj : otherUser.get(Integer.valueOf(id));
	}
	
	/**
	 * スコープを描く
	 * @param gl GLオブジェクト
	 */
	@Override
	public void renderScope(GL10 gl) {
		// The scope sits 80 scaled pixels right of the screen centre, with its bottom 24 pixels
		// above the screen's bottom edge.
		final int SCOPE_WIDTH	= (int)(129.6f * spriteScale);
		final int SCOPE_HEIGHT	= (int)(129.6f * spriteScale);
		final int DRAW_X		= (int)(mWidth / 2 + 80.0f * spriteScale);
		final int DRAW_Y		= mHeight - SCOPE_HEIGHT / 2 - 24;
		float scopeX;
		float scopeY;
		//---------------------------------------------------------------------
		//	ヘリの回転方向を用意
		//---------------------------------------------------------------------
		float matView[]	= new float[16];
		Vector3 dir		= new Vector3();
		// dir is the nose direction. scopeX and scopeY are the up axis's components along two
		// directions perpendicular to the nose: the first comes from dir and world up, the second
		// from that result and dir. rot is therefore the roll about the nose, and the frame is
		// drawn turned by it.
		dir.set(Vector3.Z_ONE).mul(obj.quat);
		workV2.set(obj.getAxisY());
		scopeX = Vector3.Dot(workV2, Vector3.Cross(workV, dir, Vector3.Y_ONE));
		scopeY = Vector3.Dot(workV2, Vector3.Cross(workV, workV, dir));
		float rot = (float)Math.atan2(-scopeY, scopeX);
		gl.glPushMatrix();
		gl.glTranslatef(DRAW_X, DRAW_Y, 0);
		gl.glRotatef((float)Math.toDegrees(rot), 0, 0, 1);
		GraphicUtil.drawTexture(gl, 0, 0, SCOPE_WIDTH, SCOPE_HEIGHT, texAimFrame, 0, 0, 1, 1, 1, 1, 1, 0.7f);
		
		gl.glPopMatrix();
		workV2.set(dir).add(obj.pos);
		// View matrix looking from the helicopter along its nose. findTarget builds the same
		// matrix, so the scope shows what auto-aim can pick.
		Camera.CalMatrixLookAt(matView, obj.pos, workV2, Vector3.Y_ONE);
		Iterator<Integer> keys = otherUser.keySet().iterator();
		while (keys.hasNext()) {
			int		id	= keys.next().intValue();
			// Inside this loop obj is the other user's object, not the player's helicopter.
			ObjectCollision		obj	= otherUser.get(id);
			int		color =	idToColor(id);
			renderScopeIcon(gl, matView, obj.pos, color, DRAW_X, DRAW_Y);
		}
	
		for(ObjectBalloon balloon : balloon.values()) {
			// Balloons use colour entry 0.
			renderScopeIcon(gl, matView, balloon.pos, 0, DRAW_X, DRAW_Y);
		}
	}
	
	/**
	 * スコープにマーカーを描く
	 * @param gl GLオブジェクト
	 * @param mat スクリーン座標変換行列
	 * @param pos 座標
	 * @param color 色
	 * @param offsetX X位置
	 * @param offsetY Y位置
	 */
	public void renderScopeIcon(GL10 gl, float mat[], Vector3 pos, int color, int offsetX, int offsetY) {
		final int SCOPE_WIDTH	= (int)(129.6f * spriteScale);
		final int SCOPE_HEIGHT	= (int)(129.6f * spriteScale);
		final int SCOPE_ICON_WIDTH	= (int)(16.0f * spriteScale);
		final int SCOPE_ICON_HEIGHT	= (int)(16.0f * spriteScale);
		// The target moves into the helicopter's view space: x and y are offsets from the nose
		// axis and z is the depth ahead. An offset of 6 reaches the scope edge. With spriteScale
		// 1, SCOPE_WIDTH / 2 is 64, so x = 3 places the icon 32 pixels left of centre.
		workV2.set(pos).transformCoord(mat);
		float radius2	= workV2._x * workV2._x + workV2._y * workV2._y; 
		float scopeX	= - workV2._x / 6.0f * (SCOPE_WIDTH / 2) + offsetX;
		float scopeY	= - workV2._y / 6.0f * (SCOPE_HEIGHT / 2) + offsetY;
		float r			= Define.USER_COLOR[color][0];
		float g			= Define.USER_COLOR[color][1];
		float b			= Define.USER_COLOR[color][2];
		// Targets behind are skipped. Targets inside AUTO_AIM_RADIUS2 are drawn at full colour,
		// which is the test findTarget uses. Targets out to a radius of 6 (36 squared) are dimmed
		// to 75%. Anything further out is skipped.
		if (workV2._z < 0) {
			return;
		} else if (radius2 <= Define.AUTO_AIM_RADIUS2) {
			// 範囲内
		} else if (radius2 <= 36.0f) {
			// 範囲外
			r *= 0.75f;
			g *= 0.75f;
			b *= 0.75f;
		} else {
			// 遠すぎ
			return;
		}
		GraphicUtil.drawTexture(gl, scopeX, scopeY, SCOPE_ICON_WIDTH, SCOPE_ICON_HEIGHT, texAimIcon, 0, 0, 1, 1, r, g, b, 1);
	}
	
	/**
	 * ショットディレイゲージを描く
	 * @param gl GLオブジェクト
	 */
	@Override
	public void renderShotDelay(GL10 gl) {
		// Shown only during the reload part of the shooting count. ratio = 1 - shooting / 120, so
		// shooting 60 gives 0.5, and the gauge is half green and half red.
		if(shooting > 0 && shooting <= Define.SHOOTING_DELAY) {
			float ratio = 1.f - shooting / 120.0f;
			float ratio2 = 1.f - ratio;
			int baseX = (int)(192.0f * spriteScale);
			int baseY = (int)(64.0f * spriteScale);
			float width = 256.0f * spriteScale * ratio;
			float width2 = 256.0f * spriteScale - width;
			float height = 128.0f * spriteScale;
			// The green left piece shows texture u 0..ratio, and the red right piece shows
			// ratio..1. They meet at one x and together span 256 × spriteScale around mWidth -
			// baseX.
			GraphicUtil.drawTexture(gl, mWidth - baseX - width2 / 2f, baseY, width, height, texLoading, 0, 0, ratio, 1, 0.5f, 1, 0.5f, 0.7f);
			GraphicUtil.drawTexture(gl, mWidth - baseX + width / 2f, baseY, width2, height, texLoading, ratio, 0, ratio2, 1, 1, 0.5f, 0.5f, 0.7f);
		}
	}
	
	// 画面サイズ変更
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// The pads are placed before super.onSurfaceChanged, whose reset() puts the levers on them.
		// spriteScale is set as super sets it, the height divided by 600.
		spriteScale = height / 600.0f;
		// Example: a 600-pixel-high screen gives scale 1, lever 170, frame 230, and LEVER_TOP =
		// min(300, 398) = 300, so the bottom is 470.
		LEVER_SIZE = (int)(170.0f * spriteScale);
		FRAME_SIZE = (int)(LEVER_SIZE + 60 * spriteScale);
		// The pads start no lower than mid-screen and keep a bottom margin of 32 scaled pixels.
		LEVER_TOP = Math.min(height / 2, height - 32.0f * spriteScale - LEVER_SIZE);
		LEVER_BOTTOM = LEVER_TOP + LEVER_SIZE;
		LEVER_L_LEFT = 32.0f * spriteScale;
		LEVER_L_RIGHT = LEVER_L_LEFT + LEVER_SIZE;
		LEVER_R_RIGHT = width - 32.0f * spriteScale;
		LEVER_R_LEFT = LEVER_R_RIGHT - LEVER_SIZE;
		
		LEVER_L_CX = LEVER_L_LEFT + LEVER_SIZE / 2.0f;
		LEVER_L_CY = LEVER_TOP + LEVER_SIZE / 2.0f;
		LEVER_R_CX = LEVER_R_LEFT + LEVER_SIZE / 2.0f;
		LEVER_R_CY = LEVER_TOP + LEVER_SIZE / 2.0f;
		super.onSurfaceChanged(gl, width, height);
		
		// These use mWidth, so they must run after the base class has set it.
		btn_3d_off.set_pos(mWidth - (int)(MyButton.width*0.6f), (int)(MyButton.height*1.7f));
		btn_3d_on.set_pos(mWidth - (int)(MyButton.width*0.6f), (int)(MyButton.height*2.8f));
		btn_zoom_auto.set_pos((int)(MyButton.width*0.6f), (int)(MyButton.height*3.9f));
		// Announces readiness, and the shot limit timer restarts on every surface change.
		MsgMaker msg	= new MsgMaker(Global.ID_READY_FIGHT);
		msgSender.send(msg.getBytes());
		//---------------------------------------------------------------------
		//	射撃入力制限を有効に
		//---------------------------------------------------------------------
		startStartLimitTimer();
		// In solo play each surface change adds one more balloon.
		if (isSoloPlay()) {
			createBalloon();
		}
		lifeDrawPos = (int)(MyButton.width*1.7f);
		
	}

	/// Soloプレーか?
	@Override
	public boolean isSoloPlay() {
		// Solo means that no enabled user other than the player exists.
		for(int i = 0; i < Global.users.length; i++) {
			if (Global.users[i].isEnable() == true && Global.users[i] != Global.player) {
				return false;
			}
		}
		return true;
	}

	/**
	 * ショット更新
	 */
	private void playerShot() {
		// shooting counts down from the 180 set by startShooting. Above SHOOTING_DELAY the burst
		// fires one shot every SHOOTING_INTERVAL frames with the shot sound. At or below it the
		// count is reload time, shown by renderShotDelay.
		if(shooting > 0) {
			if(shooting > Define.SHOOTING_DELAY) {
				if (shooting % Define.SHOOTING_INTERVAL == 0) {
					//---------------------------------------------------------------------
					//	ショットの位置を算出
					//---------------------------------------------------------------------
					workV.set(Define.SHOT_START).mul(obj.quat);
					float x = obj.pos._x + workV._x * 1.0f / 2.0f;
					float y = obj.pos._y + workV._y * 1.0f / 2.0f;
					float z = obj.pos._z + workV._z * 1.0f / 2.0f;
					//---------------------------------------------------------------------
					//	ショットの方向を算出
					//---------------------------------------------------------------------
					findTarget(workV);
					float dx = workV._x * Define.SHOT_SPEED;
					float dy = workV._y * Define.SHOT_SPEED;
					float dz = workV._z * Define.SHOT_SPEED;
					//---------------------------------------------------------------------
					//	位置を送信
					//---------------------------------------------------------------------
					MsgMaker msg	= new MsgMaker(Global.ID_SHOT);
					// The shot message is six floats: start x, y, z, then velocity x, y, z. It is
					// sent before the local copy is spawned with the player's own id.
					msg.writeFloat(x);
					msg.writeFloat(y);
					msg.writeFloat(z);
					msg.writeFloat(dx);
					msg.writeFloat(dy);
					msg.writeFloat(dz);
					sendMessage(msg.getBytes(), 1);
					//---------------------------------------------------------------------
					//	弾をセット
					//---------------------------------------------------------------------
					shot(Global.player.getId(), x, y, z, dx, dy, dz);
				}
				mSe.playShot();
			} else {
				mSe.stopShot();
			}
			shooting--;
		} else {
			mSe.stopShot();
		}
	}

	/**
	 * Starts with the nose direction. Among other users first and then balloons, the nearest
	 * target ahead within AUTO_AIM_RADIUS2 of the nose axis wins. Balloons are compared against
	 * the same tarLen, so a nearer balloon overrides a user. The result is a unit vector toward
	 * the winner.
	 */
	private void findTarget(Vector3 pOut) {
		float matView[]	= new float[16];
		Vector3 dir		= new Vector3();
		float tarLen	= 9090.909f;

		dir.set(Vector3.Z_ONE).mul(obj.quat);
		
		pOut.set(dir);
		
		workV2.set(dir).add(obj.pos);
		Camera.CalMatrixLookAt(matView, obj.pos, workV2, Vector3.Y_ONE);
		
		Iterator<ObjectCollision> ite;
		// This local obj is the candidate; this.obj stays the player's helicopter.
		ObjectCollision obj;

		ite = otherUser.values().iterator();
		while (ite.hasNext()) {
			obj = ite.next();

			workV2.set(obj.pos).transformCoord(matView);
			
			float radius2	= workV2._x * workV2._x + workV2._y * workV2._y; 
			float len		= workV2._z;

			if (radius2 <= Define.AUTO_AIM_RADIUS2 && 0.f < len && len < tarLen) {
				Log.v("test", String.format("成功 : (%.2f, %.2f, %.2f)",  workV2._x,  workV2._y,   workV2._z));
				tarLen = len;
				pOut.set(obj.pos).sub(this.obj.pos).normalize();
			} else {
				Log.v("test", String.format("失敗 : (%.2f, %.2f, %.2f)",  workV2._x,  workV2._y,   workV2._z));
			}
		}

		Iterator<ObjectBalloon> ite2;
		ObjectBalloon balloon;

		ite2 = this.balloon.values().iterator();
		while (ite2.hasNext()) {
			balloon = ite2.next();

			workV2.set(balloon.pos).transformCoord(matView);
		
			float radius2	= workV2._x * workV2._x + workV2._y * workV2._y; 
			float len		= workV2._z;
		
			if (radius2 <= Define.AUTO_AIM_RADIUS2 && 0.f < len && len < tarLen) {
				Log.v("test", String.format("成功 : (%.2f, %.2f, %.2f)",  workV2._x,  workV2._y,   workV2._z));
				tarLen = len;
				pOut.set(balloon.pos).sub(this.obj.pos).normalize();
			} else {
				Log.v("test", String.format("失敗 : (%.2f, %.2f, %.2f)",  workV2._x,  workV2._y,   workV2._z));
			}
		}
	}
	
	/**
	 * 弾がヒットした時に呼ばれます。
	 * @param shot 当たった弾
	 */
	@Override
	public void hitPlayer(ParticleShot shot) {
		// Hits during invulnerability cost nothing. Each counted hit sends BOMB if life has
		// reached 0, otherwise HIT, with the current sendSeriesNo and the shot's id, and then
		// advances sendSeriesNo.
		if (immortal <= 0) {
			life--;
			if (life <= 0) {
				// Starts the 90-frame death effect; life is only refilled later by reset.
				startEffectEnd();
				MsgMaker msg = new MsgMaker(Global.ID_BOMB);

				msg.writeInt(sendSeriesNo);
				msg.writeInt(shot.getId());
				
				sendMessage(msg.getBytes(), 3);
				Log.v("test", "Bomb : " + sendSeriesNo);
				sendSeriesNo++;
			} else {
				MsgMaker msg = new MsgMaker(Global.ID_HIT);
				
				msg.writeInt(sendSeriesNo);
				msg.writeInt(shot.getId());
				msg.writeShort(1);
				
				sendMessage(msg.getBytes(), 3);
				Log.v("test", "Hit : " + sendSeriesNo);
				sendSeriesNo++;
			}
		}
	}

	/**
	 * 機械同士のコリジョンを取ります。
	 */
	private void detectCollisionObj() {
		// For each overlapping helicopter, only the player's velocity changes: 0.10 along the unit
		// vector away from the other. A shock is placed at the midpoint between the two.
		Iterator<ObjectCollision> ite = otherUser.values().iterator();
		while (ite.hasNext()) {
			ObjectCollision mdl = ite.next();

			if (obj.detectCollision(mdl)) {
				// 反射ベクトル
				workV.set(obj.pos).sub(mdl.pos).normalize();
				float dx = workV._x;
				float dy = workV._y;
				float dz = workV._z;
				
				workV.mul(0.10f);
				obj.vel.add(workV);
				workV2.set(mdl.pos).add(obj.pos).div(2.0f);
				float px = workV2._x;
				float py = workV2._y;
				float pz = workV2._z;

				workV2.set(dx, dy, dz);
				shock(px, py, pz, workV2, 10);
				mSe.playShockOnce();
			}
		}
	}
	
	/**
	 * 風船を更新
	 */
	@Override
	public void updateBalloon() {
		Iterator<Integer> keys = balloon.keySet().iterator();
		while (keys.hasNext()) {
			int id = keys.next().intValue();
			ObjectBalloon obj = balloon.get(id);
			obj.update();
			//-------------------------------
			//	ショットとの当たり判定
			//-------------------------------
			ParticleBase[] p = particleShot.access();
			// Each balloon takes at most one hit per frame. The first enabled shot in range is
			// removed and costs the balloon one life.
			for(int i = 0; i < p.length; i++) {
				if(p[i] != null && p[i].isEnable()) {
					//---------------------------------------------------------------------
					//	コリジョンチェック
					//---------------------------------------------------------------------
					ParticleShot shot = (ParticleShot)p[i];
					workV.set(obj.pos);
					workV.sub(shot.pos);
					float l		= workV.lengthSq();
					float r		= shot.getSize() * Define.BASE / 2;
					// The squared distance is compared with 1 + r. For example, r = 0.5 counts a
					// hit below a distance of about 1.22.
					if(l < (1 + r)) {
						workV.set(shot.vel).mul(-1);
						shock(shot.pos._x, shot.pos._y, shot.pos._z, workV, 10);
						shot.remove();
						obj.setLife(obj.getLife() - 1);
						break;
					}
				}
			}
			// A destroyed balloon explodes, is removed and is immediately replaced by a new one.
			// BOMB_BALLOON is sent with the next series number.
			if(obj.getLife() <= 0) {
				bomb(obj.pos._x, obj.pos._y, obj.pos._z);
				mSe.playFall();
				balloon.remove(Integer.valueOf(id));
				createBalloon();
				MsgMaker msg = new MsgMaker(Global.ID_BOMB_BALLOON);
				
				msg.writeInt(sendSeriesNo);
				msg.writeInt(obj.getId());
				
				sendMessage(msg.getBytes(), 3);
				sendSeriesNo++;
			} else if(sendTime == SEND_SPAN) {
				MsgMaker msg = new MsgMaker(Global.ID_SET_BALLOON);
				
				msg.writeInt(obj.getId());
				msg.writeInt(obj.getLife());
				msg.writeFloat(obj.getRootPos()._x);
				msg.writeFloat(obj.getRootPos()._y);
				msg.writeFloat(obj.getRootPos()._z);
				msg.writeFloat(obj.getStringLen());
				msg.writeFloat(obj.pos._x);
				msg.writeFloat(obj.pos._y);
				msg.writeFloat(obj.pos._z);
				msg.writeFloat(obj.quat._t);
				msg.writeFloat(obj.quat._v._x);
				msg.writeFloat(obj.quat._v._y);
				msg.writeFloat(obj.quat._v._z);
				sendMessage(msg.getBytes(), 1);
			}
		}
	}
	
	/**
	 * The motor stops and updatePlayer counts these 90 frames down.
	 */
	private void startEffectEnd() {
		mSe.stopMotor();
		mSe.playFall();
		bomb(obj.pos._x, obj.pos._y, obj.pos._z);
		effectEndCount = 90;
	}
	
	/**
	 * reset builds a new helicopter with full life and invulnerability.
	 */
	private void endEffectEnd() {
		mSe.playMotor(1.0f);
		reset();
	}
	
	private boolean isEffectEnd() {
		return effectEndCount > 0;
	}
	
	/**
	 * 画面描画の準備をします。
	 * @param gl GLオブジェクト
	 * @param config EGL設定
	 */
	@Override
	public void onLoading(GL10 gl, EGLConfig config) {
		// Marked inactive while loading, so updatePlayer does not fly until something activates
		// it.
		setActive(false);
		super.onLoading(gl, config);
		// テクスチャロード
		texCursor = GraphicUtil.loadTexture(gl, mContext.getResources(), R.drawable.cursor);
		texCursor2 = GraphicUtil.loadTexture(gl, mContext.getResources(), R.drawable.box);
		texFrame = GraphicUtil.loadTexture(gl, mContext.getResources(), R.drawable.frame);
		
		btn_3d_off.init(gl, mContext.getResources(), R.drawable.m3d_off, R.drawable.m3d_off_on);
		btn_3d_on.init(gl, mContext.getResources(), R.drawable.m3d_on, R.drawable.m3d_on_on);
		btn_zoom_auto.init(gl, mContext.getResources(),  R.drawable.zoom_auto, R.drawable.zoom_auto_on);

		// Builds the first helicopter at the seat's start position. Unlike reset, it does not
		// apply OBJ_ROT_BASE or the seat rotation to its attitude.
		int pos	= Global.player.getPos();
		int type= Global.player.getType();
		obj = new ObjectHelicopter();
		obj.setModel(mdlHeli[type][pos]);
		obj.init(calUserStartPos(workV));
		obj.updateCollision();
		
		texHeart = GraphicUtil.loadTexture(gl, mContext.getResources(), R.drawable.heart);
		texLoading = GraphicUtil.loadTexture(gl, mContext.getResources(), R.drawable.reload);
		texAimIcon = GraphicUtil.loadTexture(gl, mContext.getResources(), R.drawable.aiming_icon);
		texAimFrame = GraphicUtil.loadTexture(gl, mContext.getResources(), R.drawable.aiming_frame);
		
		playMotor();
		
	}
	
	/**
	 * 再セットする
	 */
	@Override
	public void reset() {
		// The throttle lever (right in mode 0, left in mode 1) goes to LEVER_BOTTOM, which
		// getLeverRV maps to 0. Shooting stops, and life and invulnerability are refilled.
		super.reset();
		int pos = Global.player.getPos();
		obj = new ObjectHelicopter();
		obj.setModel(mdlHeli[Global.player.getType()][pos]);
		obj.init(calUserStartPos(workV));
		obj.quat.mul(Define.OBJ_ROT_BASE).mul(Define.USER_ROT[pos]);
		obj.updateCollision();
		leaveLeverL();
		leaveLeverR();
		if (Option.ctrlMode == 0) {
			leverRY = LEVER_BOTTOM;
		} else {
			leverLY = LEVER_BOTTOM;
		}
		shooting = 0;
		life = Define.LIFE_MAX;
		immortal = Define.IMMORTAL_TIME;
	}
	
	/**
	 * 風船を生成
	 */
	public void createBalloon() {
		Log.v("test", "風船生成");		

		// Uses FIELD[1] whatever the field type. Each axis gets a random sign and a magnitude from
		// 1 to mb + 1. If FIELD[1] were 20, mb would be 7 and |x| would fall in [1, 8).
		float mb = Define.FIELD[1] * 0.5f;
		mb -= 3.0f;
		float sy = 0;
		
		float sxs = rand.nextInt(2) == 0 ?  1.0f : -1.0f;
		float szs = rand.nextInt(2) == 0 ?  1.0f : -1.0f;
		
		float sx = (rand.nextFloat() * mb + 1.0f) * sxs;
		float sz = (rand.nextFloat() * mb + 1.0f) * szs;
		
		float stringLen = rand.nextFloat() * 6.0f + 1.0f;

		// Arguments are id, life 10, root position, string length 1..7, balloon position at the
		// root, and quaternion 1, 0, 0, 0.
		addNewBalloon(
				nextBalloonId,
				10,
				sx, sy, sz,
				stringLen,
				sx, sy, sz,
				1, 0, 0, 0);
		nextBalloonId++;
	}

	/**
	 * タッチされた
	 * @param x タッチ位置X
	 * @param y タッチ位置Y
	 * @param id 操作中のレバー(-1: なし)
	 * @return 操作を行う入力状態
	 */
	public int onTouch(float x, float y, int id) {
		// Only touches in the bottom band, at least 1.5 × FRAME_SIZE above the bottom, count. The
		// return is 0 for the left lever, 1 for the right and -1 for none. A pointer already
		// holding the right lever keeps driving it across the midline. A pointer holding the left
		// lever returns -1 on the right half.
		int type			= -1;

		if (!(y < mHeight - FRAME_SIZE * 1.5f)) {
			if (id == -1) {
				// A new pointer within 32 pixels and 500 ms of the last recorded touch starts
				// shooting. Clearing the time makes the next tap fail the time test, so it is
				// recorded as a new first tap.
				long now_ms = System.currentTimeMillis();
				// ダブルタップ判定
				if (Math.abs(lastTouchDownX - x) < 32 && 
					Math.abs(lastTouchDownY - y) < 32 && 
					(now_ms - lastTouchDownTime) < 500) {
					
					startShooting();
					
					lastTouchDownTime = 0;
				} else {
					lastTouchDownX = x;
					lastTouchDownY = y;
					lastTouchDownTime = now_ms;
				}
			}

			if(x < mWidth / 2 && id != 1) {
				//---------------------------------------------------------------------
				//	左操作系
				//---------------------------------------------------------------------
				leverLX = Math.max(LEVER_L_LEFT, Math.min(x, LEVER_L_RIGHT));
				leverLY = Math.max(LEVER_TOP, Math.min(y, LEVER_BOTTOM));
				type = 0;
			} else if(id != 0) {
				//---------------------------------------------------------------------
				//	右操作系
				//---------------------------------------------------------------------
				leverRX = Math.max(LEVER_R_LEFT, Math.min(x, LEVER_R_RIGHT));
				leverRY = Math.max(LEVER_TOP, Math.min(y, LEVER_BOTTOM));
				type = 1;
			}
		}
		return type;
	}
	/**
	 * ボタンを離した
	 * @param x ボタンを離した位置X
	 * @param y ボタンを離した位置Y
	 * @param id 離したレバー
	 */
	public void onLeave(float x, float y, int id) {
		// Any other id, such as -1, leaves both levers alone.
		if(id == 0) {
			leaveLeverL();
		} else if(id == 1) {
			leaveLeverR();
		}
	}
	/**
	 * 左側のレバーを離した時
	 */
	public void leaveLeverL() {
		// The vertical axis recentres only in mode 0, where it is the elevator. In mode 1 it is
		// the throttle and stays where it was released.
		leverLX	= (LEVER_L_LEFT + LEVER_L_RIGHT) / 2;
		if (Option.ctrlMode == 0) {
			leverLY	= (LEVER_TOP + LEVER_BOTTOM) / 2;
		}
	}
	/**
	 * 右側のレバーを離した時
	 */
	public void leaveLeverR() {
		// Mirror of leaveLeverL: the right vertical axis is the elevator only in mode 1.
		leverRX	= (LEVER_R_LEFT + LEVER_R_RIGHT) / 2;
		if (Option.ctrlMode == 1) {
			leverRY	= (LEVER_TOP + LEVER_BOTTOM) / 2;
		}
	}
	
	//---------------------------------------------------------------------
	//	連続値取得
	//---------------------------------------------------------------------
	/**
	 * レバーの水平位置(左側)
	 */
	public float getLeverLH() {
		// Rudder: 0 in every auto-pilot state. A lever at three quarters of the pad gives 0.5
		// before exponential and CTRL_SENSITIVITY.
		float val = 0;
		switch (autoPilot) {
		case NORMAL:
			//---------------------------------------------------------------------
			//	-1 ～ 1に正規化
			//---------------------------------------------------------------------
			val	= ((leverLX - LEVER_L_LEFT) / 
						(LEVER_L_RIGHT - LEVER_L_LEFT) - 0.5f) * 2;
			val = exponential(val, 1.0f + Option.rudder, 0.05f);
			val *= Define.CTRL_SENSITIVITY[Option.ctrl];
			break;
		}
		return val;
	}
	/**
	 * レバーの垂直位置(左側)
	 */
	public float getLeverLV() {
		// Elevator, with the top of the pad as +1. It reads the left vertical axis in mode 0 and
		// the right in mode 1. Up and down manoeuvres replace it with fixed pitch values, and
		// every other non-NORMAL state gives 0.
		float val = 0;
		switch (autoPilot) {
			case NORMAL: {
				float lever = leverLY;
				if (Option.ctrlMode == 1) {
					lever = leverRY;
				}
				val	= (0.5f - (lever - LEVER_TOP) / 
						(LEVER_BOTTOM - LEVER_TOP)) * 2;
				val = exponential(val, 1.0f + Option.elevator, 0.05f);
				val *= Define.CTRL_SENSITIVITY[Option.ctrl];
			 }
			 break;
			case U1: val = +Define.AUTO_PILOT_STEP1_ROT; break;
			case U2: val = +Define.AUTO_PILOT_STEP2_ROT; break;
			case D1: val = -Define.AUTO_PILOT_STEP1_ROT; break;
			case D2: val = -Define.AUTO_PILOT_STEP2_ROT; break; 
		}
		return val;
	}
	/**
	 * レバーの水平位置(右側)
	 */
	public float getLeverRH() {
		// Aileron. Right and left manoeuvres replace it with fixed roll values, and every other
		// non-NORMAL state gives 0.
		float val = 0;
		switch (autoPilot) {
		case NORMAL:
			//---------------------------------------------------------------------
			//	-1 ～ 1に正規化
			//---------------------------------------------------------------------
			val	= ((leverRX - LEVER_R_LEFT) / 
						(LEVER_R_RIGHT - LEVER_R_LEFT) - 0.5f) * 2;
			val = exponential(val, 1.0f + Option.aileron, 0.05f);
			val *= Define.CTRL_SENSITIVITY[Option.ctrl];
			break;
		case R1:	val = + Define.AUTO_PILOT_STEP1_ROT; break; 
		case R2:	val = + Define.AUTO_PILOT_STEP2_ROT; break; 
		case L1:	val = - Define.AUTO_PILOT_STEP1_ROT; break; 
		case L2:	val = - Define.AUTO_PILOT_STEP2_ROT; break; 
		}
		return val;
	}
	/**
	 * レバーの垂直位置(右側)
	 * @return 通常操作時は 0 ～ 1
	 */
	public float getLeverRV() {
		// Throttle runs from 0 at the pad bottom to 1 at the top, with no response curve or
		// sensitivity. STABLE gives 0, like every state not listed.
		float val = 0;
		switch (autoPilot) {
			case NORMAL: {
				float lever = leverRY;
				if (Option.ctrlMode == 1) {
					lever = leverLY;
				}
				val	= 1 - (lever - LEVER_TOP) / 
						(LEVER_BOTTOM - LEVER_TOP);
			 }
			 break;
			case U1: case D1: case R1: case L1:
				 val = Define.AUTO_PILOT_STEP1_VEL;
				 break;
			case U2: case D2: case R2: case L2:
				 val = Define.AUTO_PILOT_STEP2_VEL;
				 break;
		}
		return val;
	}

	/**
	 * Applies a dead zone and a response curve while keeping the sign. Magnitudes below rem_size
	 * become 0. Otherwise the magnitude is rescaled so rem_size..1 maps to 0..1. When baseExp
	 * is not 1 it is then bent by (b^m - 1) / (b - 1) with b = e * baseExp, which still maps 0 to
	 * 0 and 1 to 1. Example: val 0.5, baseExp 2, rem_size 0.05 gives m = 0.45 / 0.95 ≈ 0.474, b ≈
	 * 5.44 and a result of about (2.23 - 1) / 4.44 ≈ 0.28.
	 */
	public float exponential(float val, float baseExp, float rem_size) {
		float abs	= Math.abs(val);
		if (abs < rem_size) {
			val = 0.0f;
		} else {
			// 絶対値を刈り込み後の値に置き換え
			abs	= (abs - rem_size) / ( 1.0f - rem_size);
			// Callers pass 1 plus an option value, so an option of 0 takes the linear branch.
			if (baseExp != 1) {
				baseExp = (float)(Math.E * baseExp);
				val	=  (float)(Math.signum(val) * (Math.pow(baseExp, abs) - 1.0) / (baseExp - 1.0f));
			} else {
				val = Math.copySign(abs, val);
			}
		}
		return val;
	}
	//---------------------------------------------------------------------
	//	送信系
	//---------------------------------------------------------------------
	/**
	 * 位置を送信する
	 * @param pos 位置ベクトル
	 * @param quat 姿勢quaternion
	 */
	private void sendPosition(Vector3 pos,
			Quaternion quat) {
		// Seven floats: position x, y, z, then quaternion t, x, y, z, the same pose layout
		// ID_SET_BALLOON uses.
		MsgMaker msg	= new MsgMaker(Global.ID_SET_POSITION);
		msg.writeFloat(pos._x);
		msg.writeFloat(pos._y);
		msg.writeFloat(pos._z);
		msg.writeFloat(quat._t);
		msg.writeFloat(quat._v._x);
		msg.writeFloat(quat._v._y);
		msg.writeFloat(quat._v._z);
		sendMessage(msg.getBytes(), 1);
	}
	
	/**
	 * ショット開始
	 */
	public void startShooting() {
		// Ignored until both the firing and the reload parts of the previous burst have run out.
		if(shooting <= 0) {
			shooting = 180;
		}
	}
	
	@Override
	public Vector3 calUserHumanPos(Vector3 pOut) {
		// Rotates the field's human position by this seat's rotation and returns pOut, so callers
		// can chain it.
		pOut.set(Define.HUMAN[fieldType]).mul(Define.USER_ROT[Global.player.getPos()]);
		return pOut;
	}
	
	@Override
	public Vector3 calUserStartPos(Vector3 pOut) {
		// Same seat rotation, applied to the field's start position.
		pOut.set(Define.START[fieldType]).mul(Define.USER_ROT[Global.player.getPos()]);
		return pOut;
	}
	
	public void sendRoomout() {
		// Sends at most once, and not after the match has finished. Solo play ends the game and
		// multiplayer leaves the room, each with a byte 0. Setting roomOut also stops position
		// updates.
		if(!finish && !roomOut) {
			if(isSoloPlay()) {
				MsgMaker msg1 = new MsgMaker(Global.ID_END_GAME);
				msg1.writeByte(0);
				msgSender.send(msg1.getBytes());
				
			} else {
			MsgMaker msg = new MsgMaker(Global.ID_ROOM_OUT);
			msg.writeByte(0);
			msgSender.send(msg.getBytes());
			}
			roomOut = true;
		}
	}
	
	public void sendForceRoomout() {
		// Always sends ROOM_OUT, even in solo play, under the same once-only guard.
		if(!finish && !roomOut) {
			MsgMaker msg = new MsgMaker(Global.ID_ROOM_OUT);
			msg.writeByte(0);
			msgSender.send(msg.getBytes());
			roomOut = true;
		}
	}
}
