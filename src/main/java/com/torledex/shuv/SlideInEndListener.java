package com.torledex.shuv;

import android.graphics.Bitmap;

/**
 * Runs when the snapshot of the old list has slid out on the way back: the same clean-up as
 * SlideOutEndListener.
 */
class SlideInEndListener extends SlideOutEndListener {

	/**
	 * Adds no behaviour of its own; the return slide only gets a listener type of its own.
	 */
	SlideInEndListener(UserData fragment, Bitmap listBitmap) {
		super(fragment, listBitmap);
	}
}
