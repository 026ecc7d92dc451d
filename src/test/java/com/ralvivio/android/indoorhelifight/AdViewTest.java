/*
 * Checks that the entry screen adds its banner to the main layout only when the window gains
 * focus, and only once however often focus returns. There are none after setup and one after
 * gaining, losing and regaining focus, and the banner must measure to a non-zero size.
 */
package com.ralvivio.android.indoorhelifight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AdViewTest {
	/**
	 * Counts only direct children of the layout that are AdView instances, so a banner nested
	 * deeper would not count.
	 */
	private int adViews(LinearLayout layout) {
		int n = 0;
		for (int i = 0; i < layout.getChildCount(); i++) {
			if (layout.getChildAt(i) instanceof AdView) n++;
		}
		return n;
	}

	@Test
	public void bannerGoesIntoMainLayoutOnceOnFocus() {
		ActivityController<EntryActivity> controller = Robolectric.buildActivity(EntryActivity.class).setup();
		EntryActivity activity = controller.get();
		LinearLayout layout = (LinearLayout) activity.findViewById(R.id.mainLayout);
		assertEquals(0, adViews(layout));
		activity.onWindowFocusChanged(true);
		activity.onWindowFocusChanged(false);
		activity.onWindowFocusChanged(true);
		assertEquals(1, adViews(layout));
		View ad = activity.findViewById(AdViewActivity.ID_ADVIEW);
		// measure(0, 0) passes unspecified specs, so a positive size means the banner's own
		// content gives it width and height.
		ad.measure(0, 0);
		assertTrue(ad.getMeasuredWidth() > 0 && ad.getMeasuredHeight() > 0);
		controller.pause().stop().destroy();
	}
}
