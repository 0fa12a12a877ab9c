/*
 * Checks, under Robolectric, that the typeface attribute makes CustomTypefaceTextView use the
 * Typeface that TypefaceManager holds for that name. Both constructors that take attributes end up
 * with that one shared object, the constructor without attributes keeps the default face, and an
 * unknown font name fails.
 */
package org.sytabex.android.datalogger.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.graphics.Typeface;
import android.util.AttributeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.sytabex.android.datalogger.R;

@RunWith(RobolectricTestRunner.class)
public class CustomTypefaceTextViewTest {

	/**
	 * Builds an attribute set holding only the typeface attribute with the given font name, as a
	 * layout would supply it.
	 */
	private static AttributeSet typeface(String name) {
		return Robolectric.buildAttributeSet().addAttribute(R.attr.typeface, name).build();
	}

	@Test
	public void typefaceAttributeLoadsTheAssetFontOnceAndAMissingFontFails() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CustomTypefaceTextView first = new CustomTypefaceTextView(activity, typeface("Clockopia"));
		Typeface clockopia = TypefaceManager.getTypeface("Clockopia");
		assertSame(clockopia, first.getTypeface());
		assertNotEquals(Typeface.DEFAULT, clockopia);
		assertSame(clockopia, new CustomTypefaceTextView(activity, typeface("Clockopia"), 0).getTypeface());

		assertEquals(Typeface.DEFAULT, new CustomTypefaceTextView(activity).getTypeface());
		// An unknown name throws with this exact message, and TypefaceManager keeps no entry for
		// it, so a later lookup returns null.
		try {
			new CustomTypefaceTextView(activity, typeface("NoSuchFont"));
			fail("missing font accepted");
		} catch (RuntimeException expected) {
			assertEquals("Missing font file.", expected.getMessage());
		}
		assertNull(TypefaceManager.getTypeface("NoSuchFont"));
	}
}
