package com.torledex.shuv;

import android.view.animation.Animation;
import android.widget.ImageView;

/**
 * Runs when the slide being left has slid out and clears that view; it gets its next image before
 * it slides in again.
 */
class NextSlideAnimationListener implements Animation.AnimationListener {

	final TutorialDialog dialog;
	private final ImageView slideView;

	/**
	 * Each instance clears only the view it was given, so each sliding view needs its own
	 * listener.
	 */
	NextSlideAnimationListener(TutorialDialog dialog, ImageView slideView) {
		this.dialog = dialog;
		this.slideView = slideView;
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		slideView.setImageDrawable(null);
	}
}
