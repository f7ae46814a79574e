/*
 * Turns mostly horizontal flings into page changes: a swipe to the left calls animateBackward and
 * a swipe to the right calls animateForward. Mostly vertical flings are left unconsumed.
 */
package com.torledex.shuv;

import android.view.GestureDetector;
import android.view.MotionEvent;

class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
	
	final UserData fragment;

	SwipeGestureListener(UserData fragment) {
		this.fragment = fragment;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		boolean result = false;
		float diffX = e2.getRawX() - e1.getRawX();
	    float diffY = e2.getRawY() - e1.getRawY();
	    // For example, diffX -200 with diffY 50 counts as horizontal and leftward, so
	    // animateBackward runs and the fling is consumed.
	    if (Math.abs(diffX) > Math.abs(diffY)) {
	    	if (diffX < 0) {
	        	fragment.animateBackward();
	        } else {
	        	fragment.animateForward();
	        }
	        result = true;
	    }
	    return result;
	}
	
}
