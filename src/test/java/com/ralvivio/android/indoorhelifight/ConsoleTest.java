/*
 * Drives the test console against the server: it picks the first command and the third name in the
 * spinners, sends, and checks the first three log lines: the request as sent, a reply of 0 or 1,
 * and the reply's bytes.
 */
package com.ralvivio.android.indoorhelifight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ConsoleTest extends OnlineCase {
	private static String line(LinearLayout log, int i) {
		return ((TextView) log.getChildAt(i)).getText().toString();
	}

	@Test
	public void sendsTheChosenCommandAndLogsTheReply() {
		TestActivity console = open(TestActivity.class, new Intent(RuntimeEnvironment.getApplication(), TestActivity.class));
		((Spinner) console.findViewById(R.id.spnSend)).setSelection(0);
		((Spinner) console.findViewById(R.id.spnName)).setSelection(2);
		console.findViewById(R.id.btnSend).performClick();
		LinearLayout log = console.findViewById(R.id.layoutLog);
		// The reply arrives asynchronously, so the looper runs until three lines exist; any later
		// lines are not checked.
		waitFor("the reply", () -> log.getChildCount() >= 3);
		assertEquals("<< CEntry [cccc][password]", line(log, 0));
		assertTrue(line(log, 1).matches(">> SEntry\\[[01]\\]"));
		assertTrue(line(log, 2).startsWith("[00][01][0"));
	}
}
