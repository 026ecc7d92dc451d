/*
 * Checks that AlphabetFilter, as the only filter on a text field, keeps Latin letters and digits
 * and drops a hyphen, a kana and a space.
 */
package com.ralvivio.android.indoorhelifight;

import static org.junit.Assert.assertEquals;

import android.text.InputFilter;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlphabetFilterTest {
	@Test
	public void keepsOnlyLettersAndDigits() {
		EditText field = new EditText(RuntimeEnvironment.getApplication());
		field.setFilters(new InputFilter[]{new AlphabetFilter()});
		field.append("Heli42");
		field.append("-");
		field.append("あ");
		// The whole append is dropped, not just the space, since the expected text ends in Z with
		// no x.
		field.append(" x");
		field.append("Z");
		assertEquals("Heli42Z", field.getText().toString());
	}
}
