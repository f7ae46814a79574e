package com.torledex.shuv;

import android.view.animation.Animation;

/**
 * Closes the action sheet once its fade-out animation has ended.
 */
class DismissAnimationListener implements Animation.AnimationListener {

	final ActionSheetDialog2 dialog;

	DismissAnimationListener(ActionSheetDialog2 dialog) {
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
		dialog.dismiss();
	}
}
