/*
 * Turns horizontal flings on the tutorial into slide changes, then sets the finish button's image
 * for the slide now shown.
 */
package com.torledex.shuv;

import android.view.GestureDetector;
import android.view.MotionEvent;

class TutorialSwipeListener extends GestureDetector.SimpleOnGestureListener {
	final TutorialDialog tutorial;

	TutorialSwipeListener(TutorialDialog tutorial) {
		this.tutorial = tutorial;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		float x = e2.getRawX() - e1.getRawX();
		float y = e2.getRawY() - e1.getRawY();
		boolean retVal = false;
		// Only mostly horizontal flings count. For example, a fling of -120 x and 40 y moves to
		// the next slide, while 30 x and 80 y is left unhandled.
		if (Math.abs(x) > Math.abs(y)) {
			if (x < 0) {
				tutorial.showNextSlide();
			} else {
				tutorial.showPreviousSlide();
			}
			retVal = true;
			if (tutorial.slideIndex == 3) {
				tutorial.finishButton.setImageDrawable(tutorial.getContext().getResources().getDrawable(R.drawable.btn_tutorial_finish));
			} else {
				tutorial.finishButton.setImageDrawable(tutorial.getContext().getResources().getDrawable(R.drawable.btn_tutorial_skip));
			}
		}
		return retVal;
	}
}
