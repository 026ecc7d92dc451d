/*
 * Records two frames with Demo into a temporary file, then plays the file back and checks that the
 * lever, switch and wind values read back equal those written. It also checks that a third pop
 * returns null. DEVELOP is switched on for the test, and tearDown switches it off again.
 */
package com.ralvivio.android.playing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DemoTest {
	@After
	public void tearDown() {
		Define.DEVELOP = false;
	}

	@Test
	public void recordedFramesPlayBackTheSame() throws Exception {
		Define.DEVELOP = true;
		String file = File.createTempFile("demo", ".dat").getPath();
		Demo demo = new Demo(RuntimeEnvironment.getApplication());
		assertTrue(demo.beginRecord(file));
		demo.pushRecord(0.5f, -0.25f, 1f, 0f, true, new Vector3(1f, 2f, 3f));
		demo.pushRecord(-1f, 0.75f, 0f, 0.5f, false, new Vector3(0f, 0f, -1f));
		assertTrue(demo.endRecord());

		Demo player = new Demo(RuntimeEnvironment.getApplication());
		assertTrue(player.beginPlay(file));
		Demo.Frame first = player.popPlay();
		assertEquals(0.5f, first.leverLX, 0f);
		assertEquals(-0.25f, first.leverLY, 0f);
		assertEquals(1f, first.leverRX, 0f);
		assertTrue(first.id_up);
		// windZ comes from the third component of the recorded Vector3: 3 in the first frame and
		// -1 in the second.
		assertEquals(3f, first.windZ, 0f);
		Demo.Frame second = player.popPlay();
		assertEquals(0.75f, second.leverLY, 0f);
		assertEquals(-1f, second.windZ, 0f);
		// After the last recorded frame, popPlay returns null rather than throwing.
		assertNull(player.popPlay());
	}
}
