package com.ralvivio.android.playing;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.ralvivio.android.indoorhelifight.Global;
import com.ralvivio.android.indoorhelifight.User;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

import stubs.gl.GLThreadShadow;

@RunWith(RobolectricTestRunner.class)
public class GlSmokeTest {
  @Test
  public void everyModelAndItsTextureLoad() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    List<String> names = new ArrayList<>(Arrays.asList(Define.BALLOON_MODEL_FILE));
    names.add(Define.BACKGROUND_MODEL_FILE);
    for (String[][] table : new String[][][] {Define.FILED_NAME, Define.HELI_MODEL_FILE, Define.ROTOR_MODEL_FILE}) {
      for (String[] row : table) names.addAll(Arrays.asList(row));
    }
    for (String name : names) {
      assertTrue(name, new ResModel().loadFile(GLThreadShadow.GL, context, name));
      BufferedReader in = new BufferedReader(new InputStreamReader(context.getAssets().open(name)));
      in.readLine();
      assertNotEquals(name, 0, GraphicUtil.loadTexture(GLThreadShadow.GL, context, in.readLine(), 0));
    }
  }

  @Test
  public void playingActivityDrawsFrames() throws Exception {
    // As RoomActivity leaves them: the player in seat 0, a rival in seat 1, so all models load.
    org.robolectric.shadows.ShadowLog.stream = System.out;
    Global.player = new User(1, "pilot", 1000, 0);
    Global.InitUsers(2, 0);
    Global.users[1].set(2, "rival", 1000, 1);
    Global.users[1].setPos(1);
    Option.setLevel(1);
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayingActivity.class)
        .putExtra("TIME", (byte) 1);
    ActivityController<PlayingActivity> controller =
        Robolectric.buildActivity(PlayingActivity.class, intent).setup();
    ViewGroup content = controller.get().findViewById(android.R.id.content);
    GLThreadShadow gl = Shadow.extract(content.getChildAt(0));
    for (int i = 0; i < 500 && gl.frames < 120 && gl.failure == null; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
    assertNull(gl.failure);
    assertTrue("frames " + gl.frames, gl.frames >= 120);
    controller.pause().stop().destroy();
  }
}
