package org.sytabex.android.datalogger.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import org.sytabex.android.datalogger.R;
import org.sytabex.android.util.logging.Logger;

/**
 * A TextView that uses a typeface loaded from the font assets.
 */
public final class CustomTypefaceTextView extends TextView {
	private static final boolean DEBUG = false;

	private static final Logger logger = Logger.getLogger(CustomTypefaceTextView.class);

	public CustomTypefaceTextView(Context context) {
		super(context, null);
		setTypeface(context, null);
	}

	/**
	 * Creates a new instance.
	 * 
	 * @param context
	 *            is the context.
	 * @param attrs
	 *            is the attribute set.
	 */
	public CustomTypefaceTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(context, attrs);
	}

	/**
	 * Creates a new instance.
	 * 
	 * @param context
	 *            is the context.
	 * @param attrs
	 *            is the attribute set.
	 * @param defStyle
	 *            is the style.
	 */
	public CustomTypefaceTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setTypeface(context, attrs);
	}

	/**
	 * Sets the typeface.
	 * 
	 * @param context
	 *            is the context.
	 * @param attrs
	 *            is the attribute set.
	 */
	private void setTypeface(Context context, AttributeSet attrs) {

		// Typeface name is read from the first CustomTypefaceTextView styleable attribute; with
		// null attrs the name is null and the default typeface is kept.
		final TypedArray typedArray = getContext().obtainStyledAttributes(
				attrs, R.styleable.CustomTypefaceTextView);
		final String typefaceName = typedArray.getString(0);
		// Recycled right after the read, since the TypedArray must not be used once recycled.
		typedArray.recycle();

		Typeface typeface = Typeface.DEFAULT;
		if (typefaceName == null) {

			logger.d("Missing typeface.");
		} else {

			// Cached typeface is used first so each font file is loaded from assets only once.
			typeface = TypefaceManager.getTypeface(typefaceName);
			if (null == typeface) {
				typeface = TypefaceManager.loadTypeface(context, typefaceName);
				if (typeface == null) {
					// A name that is set but has no matching .ttf or .otf asset fails view
					// inflation instead of quietly using the default.
					throw new RuntimeException("Missing font file.");
				}
			}
		}

		super.setTypeface(typeface);
	}
}
