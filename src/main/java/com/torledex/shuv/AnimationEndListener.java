package com.torledex.shuv;

import android.app.Dialog;
import android.view.animation.Animation;

/**
 * Closes the action sheet once its slide-out animation has ended.
 */
class AnimationEndListener implements Animation.AnimationListener {

	final Dialog dialog;

	AnimationEndListener(Dialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Dismissing only here lets the slide-out play to the end instead of the sheet vanishing
		// mid-animation.
		dialog.dismiss();
	}
}
