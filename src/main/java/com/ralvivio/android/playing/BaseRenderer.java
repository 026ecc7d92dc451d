/*
 * Runs the frame loop for one networked helicopter match on OpenGL ES. Each frame drains queued
 * network messages, advances state through overridable hooks, sends the player's position, then
 * draws the 3D scene, shadows, particles and a 2D HUD with a rotated minimap and a countdown.
 * Incoming messages add, move or remove other users' helicopters and balloons, which are held in
 * id-keyed maps, and they can start or end the match; most are acknowledged with a result message.
 * A daemon Timer enforces the start timeout, the match length and then the end timeout, and each
 * of these finishes the activity when it fires. onSurfaceCreated has to run before
 * onSurfaceChanged and onDrawFrame, because it opens the connection, creates the camera and loads
 * the models and textures they use.
 */
package com.ralvivio.android.playing;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;

import com.ralvivio.android.indoorhelifight.BufferedMsgReceiver;
import com.ralvivio.android.indoorhelifight.Global;
import com.ralvivio.android.indoorhelifight.MsgListener;
import com.ralvivio.android.indoorhelifight.MsgMaker;
import com.ralvivio.android.indoorhelifight.MsgReader;
import com.ralvivio.android.indoorhelifight.MsgSender;
import com.ralvivio.android.indoorhelifight.R;
import com.ralvivio.android.indoorhelifight.ResultActivity;
import com.ralvivio.android.indoorhelifight.User;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class BaseRenderer implements GLSurfaceView.Renderer, MsgListener {
  static final float BoundVel = 0.2F;

  static final float ToRad = 0.01745329251994329501f; // π / 180

  /**
   * Zoom option 2 moves the field of view toward MinFov, option 1 toward MidFov and any other
   * value toward MaxFov, all at ZoomSpeed radians per frame.
   */
  static final float MinFov = Angle.toRad(15.0F);  // FOV : 15度
  static final float MidFov = Angle.toRad(25.0F);  // FOV : 25度
  static final float MaxFov = Angle.toRad(45.0F); // FOV : 45度

  static final float ZoomSpeed = Angle.toRad(2.0F);  // FOV変更速度

  /**
   * Shared by all instances and seeded from the clock; it picks particle directions, speeds,
   * lifetimes and counts.
   */
  static Random rand = new Random(System.currentTimeMillis());

  protected Activity context;
  protected int mWidth, mHeight;
  protected Camera camera;

  /**
   * Index 0 to 9 hold digit textures and index 10 the colon, so drawTime can index this array
   * directly with a digit value.
   */
  private int []texNum = new int[11];
  private int texMapIcon, texMapFrame, texMapBalloon;

  private ObjectModel sky;
  private ObjectModel tile;

  /**
   * Indexed [type][color], where color is the user's position (see idToColor). In solo play
   * onLoading fills only the player's own slot.
   */
  protected ResModel[][] mdlHeli = new ResModel[2][4];
  /**
   * Slot 0 stays null and slots 1 to 10 hold the ten balloon models; each ObjectBalloon receives
   * the whole array.
   */
  private ResModel[] mdlBalloon = new ResModel[11];
  protected ObjectModel [][] prop = new ObjectModel[2][4];

  // ライトの拡散光
  private float [][] diffuse = {
      {1.0f, 1.0f, 1.0f, 1.0f},
      {0.5f, 0.5f, 0.5f, 0.5f},
      {0.5f, 0.5f, 0.5f, 0.5f},
  };

  protected boolean pause = false;
  /**
   * Counter rather than flag: onSurfaceCreated and reset each increment it around their loading,
   * and isLoading is true while it is above zero.
   */
  private int loading = 0;
  private boolean active = false;
  /**
   * Set to START_FIGHT_DISP_TIME when the fight starts; the fight banner is drawn while it is
   * positive, and nothing in this class counts it down.
   */
  protected int startEffect = 0;

  protected HashMap<Integer, ObjectCollision> otherUser = new HashMap<Integer, ObjectCollision>();
  protected HashMap<Integer, ObjectBalloon> balloon = new HashMap<Integer, ObjectBalloon>();

  /**
   * Set by startTimer; drawTime subtracts the time elapsed since then from the limit.
   */
  private long startTime = 0;
  protected boolean finish = false;
  /**
   * Series numbers of bomb messages already handled, so repeated copies of one event cause one
   * explosion. Entries are never removed.
   */
  private HashSet<Integer> receiveAlready = new HashSet<Integer>();

  /**
   * Screen height divided by 600, set in onSurfaceChanged; HUD sizes and positions are multiplied
   * by it.
   */
  protected float spriteScale = 1.0F;

  /**
   * -1 while inactive; otherwise the time of activation or of the last in-play connection check.
   */
  private long connectTime = -1;

  public boolean isActive() {
    return active;
  }

  public void setActive(boolean val) {
    active = val;
    if (active) {
      connectTime = System.currentTimeMillis();
    } else {
      connectTime = -1;
    }
  }

  /**
   * Start of the current one-second window used by dispFps.
   */
  private long mFpsCountStartTime;

  private int mFramesInSecond;

  private int mFps;

  /**
   * Scratch vectors, the quaternion and the particle templates are created once here and reused by
   * the update, drawing and effect methods. fieldType starts at 2 so reset compares it against
   * Option.fieldType.
   */
  public BaseRenderer(Activity context) {
    this.context = context;
    this.mSe = new MySe(context);
    workV = new Vector3();
    workV2 = new Vector3();
    workQ = new Quaternion();
    // One light vector per LIGHT_BASE entry; setLighting enables GL_LIGHT0+n for each one.
    light = new Vector3[Define.LIGHT_BASE.length];
    for (int n=0; n<light.length; n++)
      light[n] = new Vector3();
    shadowPos = new Vector3();
    fieldType = 2;
    workBomb = new ParticleBomb();
    workShock = new ParticleShock();
    workShot = new ParticleShot();
    timerLimit = new Timer(true);
    btn_zoom1 = new MyButton(0);
    btn_zoom2 = new MyButton(1);
    btn_zoom3 = new MyButton(2);

    mFpsCountStartTime = System.currentTimeMillis();
    mFramesInSecond = 0;
    mFps = 0;
  }


  private BufferedMsgReceiver msgrcvr;
  protected MsgSender msgSender;

  /**
   * Opens the receiver on PORT_RECV and starts its thread, then opens the sender with this
   * renderer as its MsgListener. It runs from onSurfaceCreated.
   */
  public void startConnect() {
    msgrcvr = new BufferedMsgReceiver(Global.PORT_RECV);
    msgrcvr.open(1000);
    msgrcvr.start();
    msgSender = new MsgSender(this);
    msgSender.open();
  }

  /**
   * Cancels any timer, closes the receiver and waits for its thread to end before closing the
   * sender. The sender is closed only when a receiver exists.
   */
  public void endConnect() {
    cancelTimer();
    if (msgrcvr != null) {
      msgrcvr.close();
      try {
        msgrcvr.join();
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      msgSender.close();
    }
  }


/**
 * 描画
 */
  @Override
  public void onDrawFrame(GL10 gl) {
    // Messages are processed first so the update and the drawing use the newest remote state, and
    // the position is sent after the update so it matches this frame.
    gl.glViewport(0, 0, mWidth, mHeight);

    procRecieveData(msgrcvr);  // 受信データ処理

    updateMain();
    sendPosition(); // my位置送信

    // 画面をクリアします。
    gl.glClearColor(0.5f, 0.75f, 1.0f, 1.0f);
    gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
    renderMain(gl);
  }

  /**
   * Hook for subclasses; here it sends nothing.
   */
  public void sendPosition() {
  }

  /**
   * Player, balloons and the three particle pools advance one step per frame before the zoom
   * eases. For example, zoom 1 starting at 45 degrees drops 2 degrees per frame to 43, 41 and so
   * on, and reaches 25 after ten frames; from 24 degrees the step would give 26, which is clamped
   * to 25.
   */
  public void updateMain() {
    updatePlayer();
    updateBalloon(); // アニメーション

    particleBomb.update();
    particleShock.update();
    particleShot.update();

    // ズーム
    float fov = camera.getFOV();
    if (Option.zoom == 1) { // 標準
      if (fov < MidFov) { // 標準に移行
        if ((fov += ZoomSpeed) > MidFov) fov = MidFov;
        camera.setFOV(fov);
      } else if (fov > MidFov) {
        if ((fov -= ZoomSpeed) < MidFov) fov = MidFov;
        camera.setFOV(fov);
      }
    }
    else if (Option.zoom == 2) { // 望遠
      if (fov > MinFov) {
        if ((fov -= ZoomSpeed) < MinFov) fov = MinFov;
        camera.setFOV(fov);
      }
    }
    else { // 広視野
      if (fov < MaxFov) {
        if ((fov += ZoomSpeed) > MaxFov) fov = MaxFov;
        camera.setFOV(fov);
      }
    }
  }

  public void updatePlayer() {
  }

  public void updateBalloon() {
  }

  /**
   * The sky is drawn before setLighting, and lighting is still disabled from the end of the
   * previous frame, so it is drawn unlit. Opaque models go first, then translucent shadows and
   * particles with depth writes off, then rotors with lighting back on.
   */
  public void renderMain(GL10 gl) {
  // 3D------------------------

    camera.beginView(gl);

    sky.draw(gl);  // 空

    setLighting(gl);    // ライティング

    // Back-face culling is on for the field and helicopter bodies.
    gl.glEnable(GL10.GL_CULL_FACE);  // カリング有効
    gl.glCullFace(GL10.GL_BACK);     // 裏面削除（高速化）

    tile.draw(gl);  // フィールド

    // ヘリ
    boolean drawObj = renderHeli(gl);

    // Bodies of other users, taken from the map filled by the position messages.
    for (Iterator<Integer>it=otherUser.keySet().iterator(); it.hasNext(); ) {
      otherUser.get(it.next()).draw(gl);
    }

    // Culling is turned off before the balloons, so both faces of their models are drawn.
    gl.glDisable(GL10.GL_CULL_FACE);

    // 風船
    {
      Iterator<ObjectBalloon> itb = balloon.values().iterator();
      while (itb.hasNext()) {
        itb.next().draw(gl);
      }
    }


    gl.glDisable(GL10.GL_LIGHTING);      // 背景画像オブジェクト用処理

    gl.glEnable(GL10.GL_BLEND);
    // Depth writes stay off for shadows and particles so overlapping translucent shapes do not
    // hide each other; they are turned back on after the rotors.
    gl.glDepthMask(false);
    gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
    // Projects everything drawn until popMatrix onto the horizontal plane through shadowPos, as
    // seen from the light position that calLightPos returns.
    GraphicUtil.pushShadowMatrix(gl, calLightPos(workV), shadowPos, Vector3.Y_ONE);

    // 風船
    {
      float color = 0.25f;
      Iterator<ObjectBalloon> itb = balloon.values().iterator();
      while (itb.hasNext()) {
        itb.next().drawShadow(gl, color);
      }
    }

    renderShadow(gl);

    // 他ユーザ
    for (Iterator<Integer>it=otherUser.keySet().iterator(); it.hasNext(); ) {
      int key = it.next();
      int color = idToColor(key);
      if (color != -1) {
        int type = idToType(key);
        ObjectModel heli = otherUser.get(key);
        heli.pushMatrix(gl);
        mdlHeli[type][color].drawShadow(gl, 0.25f);
        prop[type][color].drawShadow(gl, 0.15f);
        heli.popMatrix(gl);
      }
    }

    GraphicUtil.popMatrix(gl);

    particleShock.draw(gl, camera);
    particleShot.draw(gl, camera);

    // Bomb particles use additive blending so overlapping sparks brighten; the normal alpha blend
    // is restored for what follows.
    gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
    particleBomb.draw(gl, camera);
    gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

    gl.glEnable(GL10.GL_LIGHTING);       // オブジェクト用処理

    gl.glEnable(GL10.GL_CULL_FACE);  // カリング有効
    gl.glCullFace(GL10.GL_BACK);     // 裏面削除（高速化）

    // renderRotor runs only when renderHeli reported drawing the player's helicopter.
    if (drawObj)
      renderRotor(gl);

    // 他ユーザ
    for (Iterator<Integer>it=otherUser.keySet().iterator(); it.hasNext(); ) {
      int key = it.next();
      int color = idToColor(key);
      if (color != -1) {
        ObjectModel heli = otherUser.get(key);
        heli.pushMatrix(gl);
        prop[idToType(key)][color].draw(gl);
        heli.popMatrix(gl);
      }
    }

    gl.glDisable(GL10.GL_LIGHTING);      // 背景画像オブジェクト用処理
    gl.glDisable(GL10.GL_CULL_FACE);
    gl.glDepthMask(true);

    // 2D------------------------

    camera.endView(gl);

    // Switches to a pixel-space orthographic projection with the origin at the top left and y
    // pointing down.
    gl.glMatrixMode(GL10.GL_PROJECTION);
    gl.glLoadIdentity();
    gl.glOrthof(0F, mWidth, mHeight, 0F, -0.5F, 0.5F);  // 2D表示はy軸を下向きに
    gl.glMatrixMode(GL10.GL_MODELVIEW); // MODELVIEWモードにする
    gl.glLoadIdentity();  // 単位行列

    // While paused no banner is shown; before activation the ready image is shown, and after it
    // the fight image, tinted red, while startEffect is positive.
    if (!pause) {
      if (!isActive()) { //　開始前
        GraphicUtil.drawTexture(gl, mWidth*0.5f, mHeight*0.3f, 256.0F, 128.0F, texReadyFight, 1.0F, 1.0F, 1.0F, 0.7f);
      }
      else { //　開始時
        if (startEffect > 0)
          GraphicUtil.drawTexture(gl, mWidth*0.5f, mHeight*0.3f, 256.0F, 128.0F, texStartFight, 1.0F, 0.5f, 0.5f, 0.7f);
      }
    }

    renderInputFrame(gl);
    renderButton(gl);

    renderLife(gl);

    // ミニマップ
    float widthScale = spriteScale;
    float heightScale = spriteScale;

    int FRAME_WIDTH = (int)(129.6f * widthScale * 1.0f);
    int FRAME_HEIGHT = (int)(129.6f * widthScale * 1.0f);
    int ICON_WIDTH = (int)(16 * widthScale * 1.0f);
    int ICON_HEIGHT = (int)(16 * heightScale * 1.0f);
    int BALLOON_WIDTH = (int)(12 * widthScale * 1.0f);
    int BALLOON_HEIGHT = (int)(12 * heightScale * 1.0f);
    int MINI_WIDTH  = FRAME_WIDTH - ICON_WIDTH/2;
    int MINI_HEIGHT  = FRAME_HEIGHT - ICON_HEIGHT/2;
    int MINI_CENTER_X  = (int) (mWidth/2 - 80 * widthScale );
    int MINI_CENTER_Y  = mHeight - MINI_HEIGHT/2 - 24;


    gl.glPushMatrix();
    gl.glTranslatef(MINI_CENTER_X, MINI_CENTER_Y, 0);
    // The whole minimap is turned 45 degrees, so the square frame is shown as a diamond and the
    // icons turn with it.
    gl.glRotatef(45, 0, 0, 1);
    GraphicUtil.drawTexture(gl, 0, 0, FRAME_WIDTH, FRAME_HEIGHT, texMapFrame, 1.0F, 1.0F, 1.0F, 0.75f);

    // The player's position picks the MINIMAP_ROT entry, so each player sees the map turned for
    // their own side.
    int pNum = Global.player.getPos();
    for (int n=0; n<Global.users.length; n++) {
      int color = idToColor(Global.users[n].getId());
      if (color != -1) {
        float r = Define.USER_COLOR[color][0];
        float g = Define.USER_COLOR[color][1];
        float b = Define.USER_COLOR[color][2];
        ObjectCollision p = findHeli(Global.users[n].getId());
        if (p != null) {
          workV.set(p.pos);
          // Positions are rotated by the local player's minimap rotation, then scaled by the field
          // extent to map space.
          workV.mul(Define.MINIMAP_ROT[pNum]);
          // World x and z divided by the field extent, times the map size, give icon offsets from
          // the centre. Height darkens the color: ratio is 1 at y = 0 and 0.5 at y = FIELD_HEIGHT,
          // so a helicopter at half height gets 0.75.
          float x = workV._x / Define.FIELD[fieldType] * MINI_WIDTH;
          float y = workV._z / Define.FIELD[fieldType] * MINI_HEIGHT;
          float ratio = 1.0f - workV._y / Define.FIELD_HEIGHT[fieldType] * 0.5F;
          r *= ratio;
          g *= ratio;
          b *= ratio;
          // Heading: the forward Z axis is rotated like the position and by the helicopter's
          // orientation, flattened onto x-z and normalized, and atan2 turns it into an angle that
          // is converted to degrees and offset by 90.
          workV.set(Vector3.Z_ONE);
          workV.mul(Define.MINIMAP_ROT[pNum]);
          workV.mul(p.quat);
          workV._y = 0;
          workV.normalize();
          float rot = (float)Math.atan2(workV._z, workV._x);
          gl.glPushMatrix();
          gl.glTranslatef(x, y, 0);
          gl.glRotatef((float) (rot / Math.PI * 180) + 90, 0, 0, 1);
          GraphicUtil.drawTexture(gl, 0, 0, ICON_WIDTH, ICON_HEIGHT, texMapIcon, r,g,b, 1.0f);
          gl.glPopMatrix();
        }
      }
    }
    // Balloons use the same mapping and height shading with a fixed pinkish base color and no
    // rotation.
    for (Iterator<ObjectBalloon>it=balloon.values().iterator(); it.hasNext(); ) {
      workV.set(it.next().pos);
      workV.mul(Define.MINIMAP_ROT[pNum]);
      float x = workV._x / Define.FIELD[fieldType] * MINI_WIDTH;
      float y = workV._z / Define.FIELD[fieldType] * MINI_HEIGHT;
      float ratio = 1.0f - workV._y / Define.FIELD_HEIGHT[fieldType] * 0.5F;
      float r = 1.0f * ratio;
      float g = 0.5f * ratio;
      float b = 0.5f * ratio;
      GraphicUtil.drawTexture(gl, x, y, BALLOON_WIDTH, BALLOON_HEIGHT, texMapBalloon, r,g,b, 1.0f);
    }
    gl.glPopMatrix();

    renderScope(gl);
    renderShotDelay(gl);

    drawTime(gl);
    renderRoomNo(gl);

    gl.glDisable(GL10.GL_BLEND);
  }

  /**
   * ライト位置を計算する
   * @param pos
   * 結果を格納するベクトル
   */
  public abstract Vector3 calLightPos(Vector3 pos);

  /**
   * w = 0 in each position vector makes every light directional along its light vector. Full white
   * ambient light is set on LIGHT0 only.
   */
  public void setLighting(GL10 gl) {
    gl.glEnable(GL10.GL_LIGHTING);  // ライティングを有効化
    float lDir[] = {0, 0, 0, 0};  // 空間上の位置（x,y,z,w)
    for (int n=0; n<light.length; n++) {
      gl.glEnable(GL10.GL_LIGHT0+n);  // ライトnを有効化
      lDir[0] = light[n]._x;  lDir[1] = light[n]._y;  lDir[2] = light[n]._z;
      gl.glLightfv(GL10.GL_LIGHT0+n, GL10.GL_POSITION, lDir, 0);  // 光源の位置
      gl.glLightfv(GL10.GL_LIGHT0+n, GL10.GL_DIFFUSE, diffuse[n], 0);  // 拡散光
    }
    gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_AMBIENT, new float[]{1.0f, 1.0f, 1.0f, 1.0f}, 0);  // 環境光大
  }

  /**
   * The base class draws no player helicopter and returns false, so renderMain skips renderRotor.
   */
  public boolean renderHeli(GL10 gl) {
    return false;
  }

  public void renderShadow(GL10 gl) {
  }

  public void renderRotor(GL10 gl) {
  }

  public void renderInputFrame(GL10 gl) {
  }

  //ボタン描画
  public void renderButton(GL10 gl) {
    btn_zoom1.draw();
    btn_zoom2.draw();
    btn_zoom3.draw();        
  }

  public void renderLife(GL10 gl) {
  }

  public void renderScope(GL10 gl) {
  }

  public void renderShotDelay(GL10 gl) {
  }

  /**
   * Draws MM:SS with five glyphs; texNo[2] = 10 is the colon. Before activation the full limit is
   * shown, and once it runs out the zeros remain. Example: a 3-minute limit after 75,500 ms gives
   * 104,500 ms left, so the digits are 0, 1, 4, 4, shown as 01:44.
   */
  public void drawTime(GL10 gl) {
    final int DRAW_X = (int)(mWidth - 80*spriteScale);
    final int DRAW_Y = (int)(16 * spriteScale);
    int []texNo = {0, 0, 10, 0, 0};
    int dispTimeLimit = timeLimit * 60 * 1000;
    if (isActive())
      dispTimeLimit = dispTimeLimit - (int) (System.currentTimeMillis() - startTime);
    if (dispTimeLimit > 0) {
      texNo[0] = dispTimeLimit / (10 * 60 * 1000);            //10分
      texNo[1] = (dispTimeLimit % (10 * 60 * 1000)) / (60 * 1000);//1分
      texNo[3] = (dispTimeLimit % (60 * 1000)) / 10000;       //10秒
      texNo[4] = (dispTimeLimit % (10 * 1000)) / 1000;        //1秒
    }
    for (int n=0; n<5; n++) {
      GraphicUtil.drawTexture(gl, n*16*spriteScale+DRAW_X, DRAW_Y, 16*spriteScale, 32*spriteScale, texNum[texNo[n]], 1.0F, 1.0F, 1.0F, 1.0F);
    }
  }

  public void renderRoomNo(GL10 gl) {
  }

  /**
   * Returns the position of the first enabled user with this id, or -1 if there is none. The
   * position is used as the color index into USER_COLOR and mdlHeli.
   */
  public int idToColor(int id) {
    for (int n=0; n<Global.users.length; n++) {
      User user = Global.users[n];
      if (user != null && user.isEnable() && user.getId() == id) {
        return user.getPos();
      }
    }
    return -1;
  }

  /**
   * Unlike idToColor it falls back to 0 when the id is not found; renderMain calls it only after
   * getting a valid color.
   */
  public int idToType(int id) {
    for (int n=0; n<Global.users.length; n++) {
      User user = Global.users[n];
      if (user != null && user.isEnable() && user.getId() == id) {
        return user.getType();
      }
    }
    return 0;
  }

/**
 * 画面サイズが変わった場合
 */
  @Override
  public void onSurfaceChanged(GL10 gl, int width, int height) {
    // The GL handle is stored globally because reset loads field models through Global.gl.
    Global.gl = gl;
    mWidth = width;
    mHeight = height;
    android.util.Log.v("test", "onSurfaceChanged W=" + mWidth + " H=" + mHeight);
    // Reloads the field only when it is missing or when the field option changed.
    reset();
    camera.setTarget(calUserStartPos(workV)); // 仮座標（初回描画位置）
    // The FOV is set straight to the target for the zoom option, so a resize shows no zoom
    // animation.
    if (Option.zoom == 1) // 標準
      camera.setFOV(MidFov);
    else if (Option.zoom == 2) // 望遠
      camera.setFOV(MinFov);
    else  // 広視野
      camera.setFOV(MaxFov);
    // Buttons are 10% of the screen height with a 4:3 width and are stacked down the left side.
    // Example at a 600-pixel height: bh = 60, bw = 79, x = 47 and y = 36, 102 and 168.
    int bh = (int) (mHeight * 0.1f);
    MyButton.height = bh;
    int bw = (int) (MyButton.height * 1.333f);
    MyButton.width = bw;

    btn_zoom1.set_pos((int)(bw*0.6f), (int)(bh*0.6f));
    btn_zoom2.set_pos((int)(bw*0.6f), (int)(bh*1.7f));
    btn_zoom3.set_pos((int)(bw*0.6f), (int)(bh*2.8f));

    this.spriteScale = mHeight / 600.0F;
  }

  private int texReadyFight;  // 画像ID ready
  private int texStartFight;  // 画像ID start

  protected ObjectParticle<ParticleBomb> particleBomb;
  protected ObjectParticle<ParticleShock> particleShock;
  protected ObjectParticle<ParticleShot> particleShot;

  public MyButton btn_zoom1,btn_zoom2,btn_zoom3;

  /**
   * In solo play onLoading loads only the player's own helicopter and rotor models.
   */
  public boolean isSoloPlay() {
    return false;
  }


  protected MySe mSe;

  /**
   * Scratch objects shared by many methods; each use overwrites the value left by the one before.
   */
  protected Vector3 workV, workV2;
  protected Vector3 [] light;

  private Quaternion workQ;

  /**
   * A point on the shadow plane, set by reset 0.05 above the field so shadows sit just above the
   * floor.
   */
  protected Vector3 shadowPos;


  /**
   * Index into FIELD, FIELD_HEIGHT and FILED_NAME; reset keeps it equal to Option.fieldType.
   */
  protected int fieldType;

  private int texShot;

  /**
   * Spawns 150 particles from one point. Each direction is +Z turned by a random angle in [-π, π)
   * about X and [0, 2π) about Y, with a speed from 0.1 to 0.5, a size of 10/11 and a lifetime of
   * 20 to 49. The single template is re-initialized before every add.
   */
  protected void bomb(float x, float y, float z) {
    for (int n=0; n<150; n++) {
      Quaternion.Identity(workQ);
      workQ.rotateAxis(Vector3.X_ONE, (float)((rand.nextFloat()-0.5f) * 2.0f * Math.PI));
      workQ.rotateAxis(Vector3.Y_ONE, (float)((rand.nextFloat()) * 2.0f * Math.PI));
      workV.set(Vector3.Z_ONE);
      workV.mul(rand.nextFloat() * 0.4f + 0.1f);
      workV.mul(workQ);
      float vx = workV._x;
      float vy = workV._y;
      float vz = workV._z;
      float size = 1.0f / 11.0f * 10.0f;
      float r = 1.0f, g = 1.0f, b = 1.0f, a = 1.0f;
      workBomb.init(x, y, z, vx, vy, vz, size, r, g, b, a, rand.nextInt(30) + 20);
      particleBomb.add(workBomb);
    }
  }

  private ParticleBomb workBomb;
  private ParticleShock workShock;
  private ParticleShot workShot;


// 衝突エフェクト
  protected void shock(float x, float y, float z, Vector3 dir, int num) {
    // Half the time one extra particle is added, so a request for 10 gives 10 or 11.
    if (rand.nextFloat() < 0.5)
      num++;

    for (int n=0; n<num; n++) {
      // The tilt axis is perpendicular to dir and up; a vertical dir would give a zero cross
      // product, so the X axis is used instead.
      if (dir._x == 0 && dir._z == 0)
        workV.set(1, 0, 0);
      else
        Vector3.Cross(workV, dir, Vector3.Y_ONE);
      Quaternion.Identity(workQ);
      // Each particle tilts up to 75 degrees from dir, spins at random around it and gets a speed
      // from 0 to 0.15 and a lifetime of 10 to 19.
      workQ.rotateAxis(workV, rand.nextFloat() * Angle.toRad(15*5));
      workQ.rotateAxis(dir, rand.nextFloat() * Angle.toRad(360));
      workV.set(dir);
      final float Speed = 0.15f;
      workV.mul(rand.nextFloat() * Speed);
      workV.mul(workQ);
      float vx = workV._x;
      float vy = workV._y;
      float vz = workV._z;
      float size = 0.045454543f;
      float r = 1.0f, g = 1.0f, b = 1.0f, a = 1.0f;  // 白色
      workShock.init(x, y, z, vx, vy, vz, size, r, g, b, a, rand.nextInt(10) + 10);
      particleShock.add(workShock);
    }
  }

  /**
   * Color comes from USER_COLOR at the index of the matching user in Global.users, and stays white
   * if no user matches. Each shot lives 120 steps and records its shooter id.
   */
  protected void shot(int id, float x, float y, float z, float dx, float dy, float dz) {
    float r = 1.0f, g = 1.0f, b = 1.0f, a = 1.0f; // 白色
    for (int n=0; n<Global.users.length; n++) {
      if (Global.users[n].getId() == id) {
        r = Define.USER_COLOR[n][0];
        g = Define.USER_COLOR[n][1];
        b = Define.USER_COLOR[n][2];
        break;
      }
    }
    workShot.init(x, y, z, dx, dy, dz, Define.SHOT_SIZE, r, g, b, a, 120);
    workShot.setId(id);
    particleShot.add(workShot);
  }

  /**
   * Each live shot is tested against every user's helicopter except the shooter's. A hit is
   * counted when the squared distance is below 1 + size * 4.545/2; for example, size 0.1 gives a
   * threshold of about 1.23, so distances under about 1.11 hit. Only hits on the local player call
   * hitPlayer. Every hit makes sparks backward along the shot's velocity and removes the shot, and
   * the break limits each shot to one hit per call.
   */
  protected void detectCollisionShot() {
    ParticleBase []p = particleShot.access();
    for (int n=0; n<p.length; n++) {
      if (p[n] != null && p[n].isEnable()) {
        ParticleShot shot = (ParticleShot) p[n];
        for (int m=0; m<Global.users.length; m++) {
          if (shot.getId() == Global.users[m].getId())
            continue;
          ObjectCollision mdl = findHeli(Global.users[m].getId());
          if (mdl == null)
            continue;
          workV.set(mdl.pos);
          workV.sub(shot.pos);
          float len2 = workV.lengthSq();
          final float MODEL_SIZE = 4.5454545f;
          float shotSize = shot.getSize() * MODEL_SIZE / 2;
          if (len2 < 1.0f + shotSize) {
            if (Global.users[m] == Global.player) // player only
              hitPlayer(shot);
            workV.set(shot.vel);
            workV.mul(-1);
            shock(shot.pos._x, shot.pos._y, shot.pos._z, workV, 10); // 衝突
            shot.remove(); // 衝突時消える
            break;
          }
        }
      }
    }
  }

  public void hitPlayer(ParticleShot shot) {
  }

  /**
   * Each of these implementations fills the given vector and returns it; the camera target and
   * position use them.
   */
  public abstract Vector3 calUserStartPos(Vector3 pos);

  public abstract Vector3 calUserHumanPos(Vector3 pos);

  public abstract ObjectCollision findHeli(int id);

  @Override
  public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    // The connection opens before the assets load, and the loading counter makes isLoading true
    // during the load.
    startConnect();
    loading++;
    onLoading(gl, config);
    loading--;
  }

  /**
   * Loads buttons, the sky, helicopter and rotor models, balloons, the camera, lights, particle
   * pools and HUD textures. In multiplayer all 2×4 model variants are loaded, and each constructor
   * receives the [n][0] entry as its extra argument.
   */
  public void onLoading(GL10 gl, EGLConfig config) {
    btn_zoom1.init(gl, context.getResources(), R.drawable.zoom1, R.drawable.zoom1_on);
    btn_zoom2.init(gl, context.getResources(), R.drawable.zoom2, R.drawable.zoom2_on);
    btn_zoom3.init(gl, context.getResources(), R.drawable.zoom3, R.drawable.zoom3_on);


    sky = new ObjectModel(new ResModel(gl, context, "field/haikei.txt"));

    if (isSoloPlay()) {
      int n = Global.player.getType();
      int m = Global.player.getPos();
      mdlHeli[n][m] = new ResModel(gl, context, Define.HELI_MODEL_FILE[n][m]);
      ResModel modelProp = new ResModel(gl, context, Define.ROTOR_MODEL_FILE[n][m]);
      prop[n][m] = new ObjectModel(modelProp);
    }
    else {
      ResModel [][] mdlProp = new ResModel[2][4];
      for(int n=0; n<Define.HELI_MODEL_FILE.length; n++) {
        for(int m=0; m<Define.HELI_MODEL_FILE[n].length; m++) {
          mdlHeli[n][m] = new ResModel(gl, context, Define.HELI_MODEL_FILE[n][m], mdlHeli[n][0]);
          mdlProp[n][m] = new ResModel(gl, context, Define.ROTOR_MODEL_FILE[n][m], mdlProp[n][0]);
          prop[n][m] = new ObjectModel(mdlProp[n][m]);
        }
      }
    }

    mdlBalloon[0] = null;
    for(int n=0; n<10; n++) {
      mdlBalloon[n+1] = new ResModel(gl, context, Define.BALLOON_MODEL_FILE[n]);
    }

    // The player's position chooses the USER_ROT rotation applied to the base light directions.
    int color = Global.player.getPos();

    // Camera
    camera = new Camera();
    camera.setTarget(calUserStartPos(workV)); // 仮座標（初回描画位置）
    camera.setPosition(calUserHumanPos(workV2));

    // Light
    for(int n = 0; n< light.length; n++) {
      light[n].set(Define.LIGHT_BASE[n]);
      light[n].mul(Define.USER_ROT[color]);
    }

    int bomb = GraphicUtil.loadTexture(gl, context.getResources(), R.drawable.bomb);
    // Pool capacities are 300 bomb, 64 shock and 64 shot particles; one explosion adds 150.
    particleBomb = new ObjectParticle<ParticleBomb>(bomb, 300);

    int shock = GraphicUtil.loadTexture(gl, context.getResources(), R.drawable.shock);
    particleShock = new ObjectParticle<ParticleShock>(shock, 64);

    texShot = GraphicUtil.loadTexture(gl, context.getResources(), R.drawable.shot);
    particleShot = new ObjectParticle<ParticleShot>(texShot, 64);

    texMapIcon = GraphicUtil.loadTexture(gl, context.getResources(), R.drawable.map_icon);
    texMapFrame = GraphicUtil.loadTexture(gl, context.getResources(), R.drawable.map_frame);
    texMapBalloon = GraphicUtil.loadTexture(gl, context.getResources(), R.drawable.map_balloon);

    texReadyFight = GraphicUtil.loadTexture(gl, context.getResources(), R.drawable.ready);
    texStartFight = GraphicUtil.loadTexture(gl, context.getResources(), R.drawable.fight);

    final int[] numId = {R.drawable.n0, R.drawable.n1, R.drawable.n2, R.drawable.n3, R.drawable.n4,
      R.drawable.n5, R.drawable.n6, R.drawable.n7, R.drawable.n8, R.drawable.n9, R.drawable.colon};
    for (int n=0; n < 11; n++) {
      texNum[n] = GraphicUtil.loadTexture(gl, context.getResources(), numId[n]);
    }
  }

  /**
   * Counts frames and, each time at least a second has passed, stores the count of the last window
   * in mFps; it logs on every call.
   */
  private void dispFps() {
    long nowTime = System.currentTimeMillis();
    if (nowTime - mFpsCountStartTime >= 1000) {
      mFps = mFramesInSecond;
      mFramesInSecond = 0;
      mFpsCountStartTime = nowTime;
    }
    ++mFramesInSecond;

    android.util.Log.v("test", "FPS : " + mFps);
  }

  /**
   * The first tile model is the main field and the rest become its children. It needs the camera
   * from onLoading and the Global.gl set by onSurfaceChanged.
   */
  public void reset() {
    if (tile == null || fieldType != Option.fieldType) {
      loading++;
      fieldType = Option.fieldType;
      tile = new ObjectModel(new ResModel(Global.gl, context, Define.FILED_NAME[fieldType][0]));
      for(int n = 1; n< Define.FILED_NAME[fieldType].length; n++) {
        tile.addChild(new ObjectModel(new ResModel(Global.gl, context, Define.FILED_NAME[fieldType][n])));
      }
      shadowPos.set(tile.pos).add(0, 0.05f, 0); // 浮かせる量
      camera.setPosition(calUserHumanPos(workV)); // 仮座標（初回描画位置）
      loading--;
    }
  }

  public void playMotor() {
    mSe.playMotor(1.0f);
  }

  public void setSoundEnable(boolean val) {
    mSe.setEnable(val);
  }

  public void setPause(boolean val) {
    pause = val;
  }

  public boolean isLoading() {
    return loading > 0;
  }

  // 受信データ処理
  private void procRecieveData(BufferedMsgReceiver msgrcvr) {
  // データがある場合、全て読み込むまで繰り返す
    byte [] data = msgrcvr.popMessage();
    // Drains every queued message each frame. Each one starts with a short command id, and unknown
    // ids are ignored. An IOException while parsing drops only that message, after any effects
    // already applied.
    while(data != null) {
      MsgReader reader = new MsgReader(data);
      try {
        short comId = reader.readShort(); // 通信ID
        switch (comId) {
          // Layout: user id, position, quaternion (t, x, y, z), then type. For a known user the
          // type is read but not used.
          case Global.ID_SET_POSITION :  // 他ユーザ位置受信
              int userId = reader.readInt();  // ユーザID

              float x = reader.readFloat();
              float y = reader.readFloat();
              float z = reader.readFloat();
              float qt = reader.readFloat();  // クォータニオン
              float qx = reader.readFloat();
              float qy = reader.readFloat();
              float qz = reader.readFloat();

              int type = reader.readByte();

              if (otherUser.containsKey(userId)) { // 登録ユーザ
                updateUser(userId, x, y, z, qt, qx, qy, qz);
              }
              else { // 新規ユーザ
                addNewUser(userId, x, y, z, qt, qx, qy, qz, type);
              }
          break;
          // Every copy is acknowledged, but only the first one while inactive starts the match
          // timer and the banner, so repeats do not restart the clock.
          case Global.ID_START_FIGHT :
              android.util.Log.v("test", "試合開始");
              sendResult(comId, true);
              if (!isActive()) {
                startTimer();
                setActive(true);
                finish = false;
                startEffect = Define.START_FIGHT_DISP_TIME;
              }
            break;

          // Only the first end message cancels the current timer, including a pending end timeout,
          // and opens the results; the rest of the message is the results payload.
          case Global.ID_END_GAME :
              android.util.Log.v("test", "終了受信");
              sendResult(comId, true);
              if (!finish) {
                finish = true;
                cancelTimer();
                toResult(reader);
              }
          break;
          // The removed helicopter disappears without an explosion.
          case Global.ID_REMOVE_ROOM_USER :
            userId = reader.readInt();  // ユーザID
            sendResult(comId, true);
            otherUser.remove(userId);
            break;
          case Global.ID_SHOT:
            // Java evaluates the arguments left to right, so they are read in message order:
            // shooter id, position, direction. Shots are not acknowledged.
            shot(reader.readInt(), reader.readFloat(), reader.readFloat(), reader.readFloat(),
                reader.readFloat(), reader.readFloat(), reader.readFloat());
            break;
          case Global.ID_HIT:
            sendResult(comId, true);
            break;
          // Every copy is acknowledged, but the series number means only the first one explodes
          // the helicopter at its last known position and removes it.
          case Global.ID_BOMB:
            userId = reader.readInt();
            int seriesNo = reader.readInt();
            sendResult(comId, true);
            if (!checkAlreadyReceived(seriesNo)) {
              if (otherUser.containsKey(userId)) {
                ObjectCollision obj = otherUser.get(userId);
                bomb(obj.pos._x, obj.pos._y, obj.pos._z);
                otherUser.remove(userId);
              }
            }
            break;
          // Only sets the host flag on the player when the id matches; it never clears it.
          case Global.ID_SET_HOST :
            sendResult(comId, true);
            int newId = reader.readInt();  // ユーザID
            if (newId == Global.player.getId()) {
              Global.player.setHost(true);
            }
            break;
          case Global.ID_CHECK_CONNECT:
            sendResult(comId, true);
            break;
          // The rest position and string length are used only when a new balloon is created;
          // existing balloons take the position, orientation and life.
          case Global.ID_SET_BALLOON : // 風船位置受信
            int balloonId = reader.readInt();  // 風船ID
            int life = reader.readInt();
            float rx = reader.readFloat();
            float ry = reader.readFloat();
            float rz = reader.readFloat();
            float stringLen = reader.readFloat();
            x = reader.readFloat();
            y = reader.readFloat();
            z = reader.readFloat();
            qt = reader.readFloat();  // クォータニオン
            qx = reader.readFloat();
            qy = reader.readFloat();
            qz = reader.readFloat();
            if (balloon.containsKey(balloonId)) { // 登録有り
              updateBalloonPos(balloonId, life, x, y, z, qt, qx, qy, qz);
            }
            else { // 新規風船
              addNewBalloon(balloonId, life, rx, ry, rz, stringLen, x, y, z, qt, qx, qy, qz);
            }
          break;
          // Same duplicate handling as the helicopter bomb, plus the fall sound.
          case Global.ID_BOMB_BALLOON : // 風船爆発受信
              balloonId = reader.readInt();
              seriesNo = reader.readInt();
            android.util.Log.v("test", "風船爆発 : " + balloonId);
            sendResult(comId, true);
            if (!checkAlreadyReceived(seriesNo)) {
              if (balloon.containsKey(balloonId)) {
                ObjectCollision obj = balloon.get(balloonId);
                bomb(obj.pos._x, obj.pos._y, obj.pos._z);
                balloon.remove(balloonId);
                mSe.playFall(); // 爆破音
              }
            }
            break;
          // Refreshes connectTime on each in-play connection check.
          case Global.ID_CHECK_CONNECT_PLAY:
            sendResult(comId, true);
            connectTime = System.currentTimeMillis();
            break;
        }
      } catch (IOException e) {
        e.printStackTrace();
      }

    // 残りがあれば次を処理
      data = msgrcvr.popMessage();
    }
  }

  /**
   * The caller checks that the id is present; the method always returns true.
   */
  public boolean updateUser(int userId, float x, float y, float z, float qt, float qx, float qy, float qz) {
    ObjectCollision obj = otherUser.get(userId);
    obj.pos.set(x, y, z);
    obj.quat.set(qt, qx, qy, qz);
    obj.updateCollision();
    return true;
  }

  /**
   * Rejects ids that have no enabled user and types outside mdlHeli; for example, type 2 fails
   * because there are only two types. A rejected user is not stored, so the next position message
   * for that id tries again.
   */
  public boolean addNewUser(int userId, float x, float y, float z, float qt, float qx, float qy, float qz, int type) {

    android.util.Log.v("test", "プレイヤー追加 タイプ:" + type);
    // ユーザ情報取得(位置)
    int color = -1;
    for (int n=0; n<Global.users.length; n++) {
      User user = Global.users[n];
      if (user != null && user.isEnable() && user.getId() == userId) {
        // The model colour is the user's position, as in idToColor.
        color = user.getPos();
        break;
      }
    }
    if (color == -1) {
      android.util.Log.v("test", String.format("不正ユーザーID : %d", userId));
      return false;
    }
    if (type < 0 || type >= mdlHeli.length || color >= mdlHeli[type].length) {
      android.util.Log.v("test", String.format("不正タイプ : %d", type));
      return false;
    }
    ObjectCollision obj = new ObjectCollision(mdlHeli[type][color]);
    obj.pos.set(x, y, z);
    obj.quat.set(qt, qx, qy, qz);
    obj.updateCollision();
    otherUser.put(userId, obj);
    return true;
  }

  /**
   * The caller checks that the balloon id exists.
   */
  public void updateBalloonPos(int balloonId, int life, float x, float y, float z,
      float qt, float qx, float qy, float qz) {
    ObjectBalloon obj = balloon.get(balloonId);
    obj.pos.set(x, y, z);
    obj.quat.set(qt, qx, qy, qz);
    obj.setLife(life);
    obj.updateCollision();
  }

  /**
   * init places the balloon with its rest position and string length before the orientation and
   * life are applied.
   */
  public void addNewBalloon(int balloonId, int life, float rx, float ry, float rz, float stringLen, float x, float y, float z,
      float qt, float qx, float qy, float qz) {
    android.util.Log.v("test", "風船追加 : " + balloonId);
    ObjectBalloon obj = new ObjectBalloon(balloonId, mdlBalloon);
    obj.init(x, y, z, rx, ry, rz, stringLen);
    obj.quat.set(qt, qx, qy, qz);
    obj.setLife(life);
    obj.updateCollision();
    balloon.put(balloonId, obj);
  }

  /**
   * Payload: a count byte, then per user an id and the shorts rate, hit, damage and score; the
   * place is the order in the list, starting at 1. If parsing fails the results screen still opens
   * with whatever was stored.
   */
  private void toResult(MsgReader reader) {
    Intent intent = new Intent(context, ResultActivity.class);
    try {
      int num = reader.readByte();
      android.util.Log.v("test", String.format("人数:%d", num));
      intent.putExtra(Global.KEY_USER_NUM, num);
      for (int n=0; n<num; n++) {
        int id = reader.readInt();
        short rate = reader.readShort();
        short hit = reader.readShort();
        short dam = reader.readShort();
        short score = reader.readShort();
        android.util.Log.v("test", String.format("ID:%d SCORE:%d HIT:%d DAM:%d RATE:%d", id, score, hit, dam, rate));
        for (int m=0; m<Global.users.length; m++) {
          if (Global.users[m].getId() == id) {
            Global.users[m].setScore(rate, hit, dam, score, n+1);
            android.util.Log.v("test", String.format("NAME:%s", Global.users[m].getName()));
            break;
          }
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    context.startActivityForResult(intent, 0);
    context.finish();
  }

  /**
   * Match length in minutes, set by setTimer; it is 0 until then.
   */
  private int timeLimit = 0;
  private Timer timerLimit;

  /**
   * Example: a 3-minute limit schedules the end timeout after 180,000 ms; startTime lets drawTime
   * count down over the same span.
   */
  protected void startTimer() {
    cancelTimer();
    timerLimit = new Timer(true);
    timerLimit.schedule(new TimerTask() {
      @Override
      public void run() {
        android.util.Log.v("test", "試合終了");
        startEndLimitTimer();
      }
    }, timeLimit * 60 * 1000);
    startTime = System.currentTimeMillis();
  }

  /**
   * Gives the match 30 s to start; startTimer cancels it, otherwise the activity finishes with
   * result 1.
   */
  protected void startStartLimitTimer() {
    cancelTimer();
    timerLimit = new Timer(true);
    timerLimit.schedule(new TimerTask() {
      @Override
      public void run() {
        android.util.Log.v("test", "開始失敗");
        context.setResult(1);
        context.finish();
      }
    }, 60*1000/2); // 30s
  }

  /**
   * Receiving the end message (22) cancels this timer before it fires, and once it has been
   * received none starts.
   */
  protected synchronized void startEndLimitTimer() {
    if (finish) return;
    cancelTimer();
    timerLimit = new Timer(true);
    timerLimit.schedule(new TimerTask() {
      @Override
      public void run() {
        android.util.Log.v("test", "終了失敗");
        context.setResult(1);
        context.finish();
      }
    }, 5*1000); // 5s
  }

  public void setTimer(int min) {
    timeLimit = min;
  }

  /**
   * Synchronized with startEndLimitTimer because that one runs on a timer thread; with no timer it
   * does nothing.
   */
  public synchronized void cancelTimer() {
    if (timerLimit != null) {
      timerLimit.cancel();
      timerLimit = null;
    }
  }

  /**
   * Acknowledgement format: the RESULT id, the acknowledged command id, then 1 or 0. It goes out
   * through the receiver, not msgSender.
   */
  protected void sendResult(short comId, boolean result) {
    MsgMaker msg = new MsgMaker(Global.ID_RESULT);
    msg.writeShort(comId);
    msg.writeByte(result ? 1 : 0);
    msgrcvr.sendData(msg.getBytes());
  }

  // null禁止
  protected void sendMessage(byte [] data, int count) {
    // Sends count copies of the message, and nothing once the match has finished.
    if (!finish) {
      for (int n=0; n<count; n++)
        msgSender.sendOnly(data);
    }
  }

  // 重複チェック
  protected boolean checkAlreadyReceived(int seriesNo) {
    boolean ret = true;
    if (!receiveAlready.contains(seriesNo)) { // まだ
      receiveAlready.add(seriesNo);
      ret = false;
    }
    return ret;
  }

  @Override
  public void onTimeout(short comId) {
    context.setResult(1); // 失敗
    context.finish();
  }


  @Override
  public void onReceive(byte[] data, int port) {
    MsgReader reader = new MsgReader(data);
    try {
      short id = reader.readShort();
      switch (id) {
        case Global.ID_ROOM_OUT:
        case Global.ID_END_WATCH: {
          android.util.Log.v("test", "ルームアウト");
          MsgMaker msg = new MsgMaker(Global.ID_RESULT);
          msg.writeShort(id);
          msg.writeByte(1);
          msgSender.sendOnly(msg.getBytes());
          if (!finish) {
            android.util.Log.v("test", "ルームアウト2");
            finish = true;
            context.setResult(3); // 失敗
            context.finish();
          }
        }
          break;
        case Global.ID_CONNECT_FAIL: {
          android.util.Log.v("test", "通信失敗");
          if (!finish) {
            android.util.Log.v("test", "通信失敗2");
            finish = true;
            context.setResult(3); // 失敗
            context.finish();
          }
          break;
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

}
