package org.sytabex.android.datalogger.ui;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.HashMap;

import org.sytabex.android.util.logging.Logger;

/**
 * The TypefaceManager loads typefaces from the font assets and caches them.
 */
public final class TypefaceManager {
	private static final Logger logger = Logger.getLogger(TypefaceManager.class);

	/**
	 * Cache keyed by internal name; a HashMap with no locking, so it expects calls from one thread
	 * such as the UI thread.
	 */
	private final static HashMap<String, Typeface> TypefaceMap = new HashMap<String, Typeface>();

	/**
	 * Gets the typeface. Null if not loaded yet.
	 */
	public static Typeface getTypeface(String internalName) {
		return TypefaceMap.get(internalName);
	}

	/**
	 * Loads the specified typeface.
	 * 
	 * @param context
	 *            is the calling context.
	 * @param internalName
	 *            is the typeface's internal name.
	 * 
	 * @return either the typeface or null if not found.
	 */
	public static Typeface loadTypeface(final Context context,
			final String internalName) {
		// Tries "fonts/<name>.ttf" first, then "fonts/<name>.otf"; only a successful load is
		// cached, so a missing font is retried on each call.
		Typeface typeface = loadTypeface(context.getAssets(),
				buildPath(internalName, ".ttf"));
		if (typeface != null) {
			TypefaceMap.put(internalName, typeface);
		} else {
			typeface = loadTypeface(context.getAssets(),
					buildPath(internalName, ".otf"));
			if (typeface != null) {
				TypefaceMap.put(internalName, typeface);
			}
		}
		return typeface;
	}

	private static Typeface loadTypeface(final AssetManager assetMgr,
			final String fontName) {
		Typeface typeface;
		try {
			typeface = Typeface.createFromAsset(assetMgr, fontName);
		} catch (Throwable e) {
			logger.e("Could not load typeface: " + fontName);
			return null;
		}
		logger.i("Loaded typeface: " + fontName);
		return typeface;
	}

	private static String buildPath(final String internalName,
			final String suffix) {
		return "fonts/" + internalName + suffix;
	}
}
