/*
 * Fills Global.users with three players' scores and checks that the result screen lists them in
 * rank order with formatted fields. The rows must survive rotation, and the screen must close by
 * its button and by Back.
 */
package com.ralvivio.android.indoorhelifight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The result screen (job 10), with Global.users as the renderer leaves them from the standings (22). */
public class ResultTest extends OnlineCase {
	/**
	 * USER_NUM 3 matches the three users filled in below.
	 */
	private final Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResultActivity.class).putExtra("USER_NUM", 3);

	private static String row(ViewGroup rows, int n) {
		StringBuilder s = new StringBuilder();
		for (int id : new int[] {R.id.txtNo, R.id.txtName, R.id.txtRate, R.id.txtHit, R.id.txtDam, R.id.txtScore}) {
			s.append(((TextView) rows.getChildAt(n).findViewById(id)).getText()).append(' ');
		}
		return s.toString().trim();
	}

	@Test
	public void rowsInRankOrderThenLeaveByButtonAndBack() {
		Global.player = new User(1, "pilot", 1000, 0);
		Global.InitUsers(3, 0);
		Global.users[1].set(2, "ace", 1000, 1);
		Global.users[2].set(3, "quitter", 1000, 0);
		// The last setScore argument is the rank (pilot 2, ace 1, quitter 3), and it orders the
		// rows whatever each user's slot in Global.users.
		Global.player.setScore((short) -10, (short) 1, (short) 3, (short) -50, 2);
		Global.users[1].setScore((short) 10, (short) 3, (short) 1, (short) 250, 1);
		Global.users[2].setScore((short) 0, (short) 0, (short) 2, (short) -9999, 3);

		ResultActivity result = open(ResultActivity.class, intent);
		ViewGroup rows = result.findViewById(R.id.listView);
		assertEquals(3, rows.getChildCount());
		assertEquals("No.1 ace +10 3 1 250", row(rows, 0));
		assertEquals("No.2 pilot -10 1 3 -50", row(rows, 1));
		// A score of -9999 shows as the retire text; the rate column shows + when positive, - when
		// negative and no sign for 0.
		assertEquals("No.3 quitter 0 0 2 " + result.getString(R.string.txt_retire), row(rows, 2));
		// recreate rebuilds the screen as rotation does, and the new instance must rebuild all
		// three rows.
		result = recreate(result);
		assertEquals(3, ((ViewGroup) result.findViewById(R.id.listView)).getChildCount());
		result.findViewById(R.id.btnReturn).performClick();
		assertTrue(result.isFinishing());

		ResultActivity again = open(ResultActivity.class, intent);
		again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(again.isFinishing());
	}
}
