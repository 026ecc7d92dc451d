/*
 * Checks the settings menu and the help screen. OK stores the chosen options so that Option.load
 * reads them back, while Cancel leaves the stored ones as they were. The help page URL switches to
 * the Japanese page under a Japanese default locale. Each test puts back the shared statics it
 * changes in a finally block.
 */
package com.ralvivio.android.playing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.SeekBar;

import com.ralvivio.android.indoorhelifight.OnlineCase;
import com.ralvivio.android.indoorhelifight.R;

import java.io.IOException;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SettingsHelpTest extends OnlineCase {
	private final Context app = RuntimeEnvironment.getApplication();

	private SettingMenuActivity openSettings() {
		return open(SettingMenuActivity.class, new Intent(app, SettingMenuActivity.class));
	}

	private String helpUrl() {
		HelpActivity help = open(HelpActivity.class, new Intent(app, HelpActivity.class));
		return shadowOf((WebView) help.findViewById(R.id.webView)).getLastLoadedUrl();
	}

	@Test
	public void okSavesChoicesAndCancelKeepsThem() {
		// Option's fields are static and shared with other tests, so they are saved here and
		// restored in finally.
		int[] old = {Option.flightMode, Option.ctrlMode, Option.model, Option.ail_b_val};
		try {
			SettingMenuActivity menu = openSettings();
			menu.findViewById(R.id.rdoMode3).performClick();
			menu.findViewById(R.id.rdoStick2).performClick();
			menu.findViewById(R.id.imgModel2).performClick();
			((SeekBar) menu.findViewById(R.id.seekBar1)).setProgress(70);
			menu.findViewById(R.id.b_ok).performClick();
			assertTrue(menu.isFinishing());
			// Zeroing the fields first proves that the values asserted below come from storage.
			Option.flightMode = Option.ctrlMode = Option.model = Option.ail_b_val = 0;
			assertTrue(Option.load(app));
			assertEquals(2, Option.flightMode);
			assertEquals(1, Option.ctrlMode);
			assertEquals(1, Option.model);
			// The stored value is not the raw seek bar progress: 70 on the bar reads back as 120.
			assertEquals(120, Option.ail_b_val);

			SettingMenuActivity again = openSettings();
			again.findViewById(R.id.rdoStick1).performClick();
			((SeekBar) again.findViewById(R.id.seekBar1)).setProgress(10);
			again.findViewById(R.id.b_cancel).performClick();
			assertTrue(again.isFinishing());
			// Cancel after changes must leave stick 2 and 120 in storage.
			Option.load(app);
			assertEquals(1, Option.ctrlMode);
			assertEquals(120, Option.ail_b_val);
		} finally {
			Option.flightMode = old[0];
			Option.ctrlMode = old[1];
			Option.model = old[2];
			Option.ail_b_val = old[3];
		}
	}

	@Test
	public void helpPageFollowsTheLocale() throws IOException {
		assertEquals("file:///android_asset/help/help.htm", helpUrl());
		// Opening the asset proves that the page the URL names exists.
		app.getAssets().open("help/help.htm").close();
		Locale locale = Locale.getDefault();
		// Under Locale.JAPAN the screen picks help_jpn.htm; the old default is restored in
		// finally.
		Locale.setDefault(Locale.JAPAN);
		try {
			assertEquals("file:///android_asset/help/help_jpn.htm", helpUrl());
			app.getAssets().open("help/help_jpn.htm").close();
		} finally {
			Locale.setDefault(locale);
		}
	}
}
