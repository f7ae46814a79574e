package com.torledex.shuv;

import android.graphics.Bitmap;
import android.view.animation.Animation;

/**
 * Runs when the snapshot of the old list has slid out: clears the copy image and frees the
 * snapshot bitmap.
 */
class SlideOutEndListener implements Animation.AnimationListener {

	final UserData fragment;
	private final Bitmap listBitmap;

	SlideOutEndListener(UserData fragment, Bitmap listBitmap) {
		this.fragment = fragment;
		this.listBitmap = listBitmap;
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Cleared before the recycle so the view never holds a recycled bitmap, which Android
		// cannot draw.
		fragment.listCopyImage.setImageBitmap(null);
		// The snapshot must not be used after this; each listener frees only the one bitmap it was
		// given.
		listBitmap.recycle();
	}
}
