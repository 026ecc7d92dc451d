/*
 * Shared constants for the game: field scale, asset paths, start positions, aiming, shot and
 * autopilot tuning, colours and rotations. Most fields are final. CTRL_SENSITIVITY, CAMERA_SPEED
 * and DEVELOP can be changed at run time, and Demo reads DEVELOP to choose where it loads files
 * from.
 */
package com.ralvivio.android.playing;

public class Define {
	/**
	 * Scale factor of about 4.545 that turns the local coordinates below into field units.
	 */
	static final float BASE = 100f / 22.0f;	// フィールドスケール
	static final float HERI2 = 1.0f;		// 実物の長さ(２オブジェクト間の比較用)
	static final float HERI = 1.0f;
	/**
	 * 0.35, which matches the START heights: 0.077 * 100/22 = 0.35.
	 */
	static final float HELI_HEIGHT = HERI2 * 0.35f;

	/**
	 * Three entries, as in FIELD_HEIGHT, FILED_NAME, HUMAN, WATCHER and START.
	 */
	static final float[] FIELD = {
		20.0f, 48.18182f, 98.63637f
	};
	static final float[] FIELD_HEIGHT = {
		20.0f, 34.545452f, 98.63637f
	};
	/**
	 * Each row lists floor, ceiling and wall model paths in that order.
	 */
	static final String[][] FILED_NAME = {
		{"field/floor5.txt", "field/ceil5.txt", "field/kabe5.txt"},
		{"field/floor10.txt", "field/ceil10.txt", "field/kabe10.txt"},
		{"field/floor20.txt", "field/ceil20.txt", "field/kabe20.txt"}
	};
	// タイトル画面の背景
	static final String BACKGROUND_MODEL_FILE = "field/haikei.txt";
	// 人間の初期位置
	static final Vector3[] HUMAN = {
		new Vector3(0.0f, 1.7f, 2.1f).mul(BASE),
		new Vector3(5.2f, 1.7f, 5.2f).mul(BASE),
		new Vector3(0.0f, 1.7f, 10.8f).mul(BASE)
	};
	/**
	 * These initializers rely on Vector3.mul returning the vector, so the scaled values can be
	 * chained straight into the array.
	 */
	static final Vector3[] WATCHER = {
		new Vector3(0.0f, 1.7f, 4.1f).mul(BASE),
		new Vector3(5.2f, 1.7f, 5.2f).mul(BASE),
		new Vector3(0.0f, 1.7f, 20.8f).mul(BASE)
	};
	/**
	 * Each start y of 0.077 scales to 0.35 field units.
	 */
	static final Vector3[] START = {
		new Vector3(0, 0.077f, 0.0f).mul(BASE),	//地表０センチ
		new Vector3(3.0f, 0.077f, 3.0f).mul(BASE),
		new Vector3(0.0f, 0.077f, 8.0f).mul(BASE)
	};

	/** ヒット時の敵視線方向(プレイヤー方向) */
	final static float SCOPE_DEGREE = 10;				//ﾃﾞｸﾞﾘｰ
	/** ショット誘導角度 */
	final static float AUTO_AIM_DEGREE = 5;
	/** ショット誘導半径(メートル) */
	final static float AUTO_AIM_RADIUS = 3;				//メートル
	/**
	 * Squared radius, 9, for comparisons against squared distances.
	 */
	final static float AUTO_AIM_RADIUS2 = AUTO_AIM_RADIUS * AUTO_AIM_RADIUS;
	/** 被弾後無敵時間 */
	final static int IMMORTAL_TIME = 180;
	/** 敵視線方向のヘリのモデルのカラー */
	final static int SEL_COLOR = 0xFF000080;
	
	/** ショットの発射位置(ヘリの位置からのオフセット) */
	final static Vector3 SHOT_START = new Vector3(0.0f, -0.09f, 1.00f);
	/** ターゲットのローテーションオフセット */
	final static Quaternion OBJ_ROT_BASE = new Quaternion().rotateAxis(
			Vector3.Y_ONE, Angle.toRad(-45));
	// User Color(ミニマップやレーダー画面)
	public static final float[][] USER_COLOR = {
		{1.0f, 0.75f, 0.75f},{0.75f, 0.75f, 1.0f},{1.0f, 1.0f, 0.75f},{0.5f, 1.0f, 0.5f}
	};
	/**
	 * ARGB forms of USER_COLOR. C0 is 192, and 192/255 is about 0.75, matching the float
	 * components.
	 */
	public static final int[] ROOM_USER_COLOR = {
		0xFFFFC0C0,0xFFC0C0FF,0xFFFFFFC0,0xFFC0FFC0
	};
	//プレイヤーの方向(プレイヤーの方向を北方向と仮定して)
	final static Quaternion[] USER_ROT = {
		new Quaternion().rotateAxis(Vector3.Y_ONE,Angle.toRad(0)),
		new Quaternion().rotateAxis(Vector3.Y_ONE,Angle.toRad(180)),
		new Quaternion().rotateAxis(Vector3.Y_ONE,Angle.toRad(90)),
		new Quaternion().rotateAxis(Vector3.Y_ONE,Angle.toRad(270))
	};
	//実空間のミニマップの方向(地図の方向)
	final static Quaternion[] MINIMAP_ROT = {
		new Quaternion().rotateAxis(Vector3.Y_ONE,Angle.toRad(0)),
		new Quaternion().rotateAxis(Vector3.Y_ONE,Angle.toRad(-180)),
		new Quaternion().rotateAxis(Vector3.Y_ONE,Angle.toRad(-90)),
		new Quaternion().rotateAxis(Vector3.Y_ONE,Angle.toRad(-270))
	};

	// 試合開始を表示する時間(フレーム数)
	static final int START_FIGHT_DISP_TIME = 120;

	// ライトの設定
	static final Vector3[] LIGHT_BASE = {
		new Vector3(1.0f, 10.0f, 2.0f),
		new Vector3(-5.0f, 1.0f, 5.0f),
		new Vector3(0.0f, -2.0f, -10.0f),
	};
	/**
	 * The comments nearby count this value and SHOOTING_TIME in frames.
	 */
	final static int SHOOTING_INTERVAL = 6;	// ショット発射（機銃)間隔
	// ショット飛行速度
	static final float SHOT_SPEED = 10.0f / 11.0f;
	// ショット弾の大きさ
	static final float SHOT_SIZE = 0.090909086f;
	// ショット飛行時間
	final static int SHOOTING_TIME = 60;	// (フレーム数)
	// 各入力のＸＹ入力の移動性能
	static float[] CTRL_SENSITIVITY = {
		1.0f, 0.75f, 0.50f
	};
	/**
	 * Not final, so it can be changed while the game runs.
	 */
	static float CAMERA_SPEED = 0.25f;
	// 開発用(デモをアセットではなくファイルから読み込む)
	public static boolean DEVELOP = false;
	final static int SHOOTING_DELAY = 120;	// 発射後のディレイ

	// ヘリのモデル
	static final String[][] HELI_MODEL_FILE = {
		{
			"heli1/genius_fight1.txt",
			"heli1/genius_fight2.txt",
			"heli1/genius_fight3.txt",
			"heli1/genius_fight4.txt",
		},
		{
			"heli2/heli1.txt",
			"heli2/heli2.txt",
			"heli2/heli3.txt",
			"heli2/heli4.txt",
		}
	};
	// ローターのモデル
	static final String[][] ROTOR_MODEL_FILE = {
		{
			"heli1/rotor1.txt",
			"heli1/rotor2.txt",
			"heli1/rotor3.txt",
			"heli1/rotor4.txt",
		},
		{
			"heli2/rotor_x4.txt",
			"heli2/rotor_x4.txt",
			"heli2/rotor_x4.txt",
			"heli2/rotor_x4.txt",
		}
	};
	// プレイヤーの初期持ち風船数
	final static int LIFE_MAX = 10;
	
	// 風船のモデル
	static final String[] BALLOON_MODEL_FILE = {
		"balloon/balloon9.txt",
		"balloon/balloon8.txt",
		"balloon/balloon7.txt",
		"balloon/balloon6.txt",
		"balloon/balloon5.txt",
		"balloon/balloon4.txt",
		"balloon/balloon3.txt",
		"balloon/balloon2.txt",
		"balloon/balloon1.txt",
		"balloon/balloon0.txt",
	};
	/** １風船あたりの自動操縦時(上昇時間) f*/
	final static int AUTO_PILOT_COOLDOWN = 120;
	/** 自動操縦解除待機 f*/
	final static int AUTO_PILOT_FINISH = 45;
	/** 停止時からの上昇加速 t/(f*f)*/
	final static float AUTO_PILOT_STEP1_ROT = 10.0f;
	/** and上昇速度の最大値 t/f*/
	final static float AUOT_PILOT_TO_STEP1_VAL = 0.9f;
	/** and次の工程へ移行する目標当量 t */
	final static float AUTO_PILOT_TO_STEP2_VAL = 0.5f;
	/** 停止時からの上昇加速 t/(f*f)*/
	final static float AUTO_PILOT_STEP1_VEL = 0.0f;
	/** ホバー鎮静化の減衰率 t/(f*f)*/
	final static float AUTO_PILOT_STEP2_ROT = 10.0f;
	/** and上昇速度の最大値 t/f*/
	final static float AUTO_PILOT_STEP2_VEL = 2.0f;
	/** and次の工程へ移行する目標当量 t */
	final static float AUTO_PILOT_TO_STABLE_VAL = 0.9f;
}
