/*
 * Loads typefaces from the app's assets once per file name and keeps them in a static table. A
 * failed load returns null and is not stored, so later calls try again.
 */
package com.torledex.shuv;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public class FontCache {

	private static Hashtable<String, Typeface> fontCache = new Hashtable<String, Typeface>();

	public static Typeface getTypeface(String fontname, Context context) {
		Typeface typeface = fontCache.get(fontname);

		if(typeface == null) {
			try {
				typeface = Typeface.createFromAsset(context.getAssets(), fontname);
			} catch(Exception e) {
				return null;
			}
			fontCache.put(fontname, typeface);
		}

		return typeface;
	}
}
