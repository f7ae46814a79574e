package com.torledex.shuv;

import android.widget.ImageView;

/**
 * Runs when the slide being left has slid out on the way back: the same clean-up as
 * NextSlideAnimationListener.
 */
class PreviousSlideAnimationListener extends NextSlideAnimationListener {

	/**
	 * Nothing is overridden; this is a separate type for the backward slide.
	 */
	PreviousSlideAnimationListener(TutorialDialog dialog, ImageView slideView) {
		super(dialog, slideView);
	}
}
