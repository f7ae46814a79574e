package com.torledex.shuv;

/**
 * Closes the action sheet once its fade-out animation has ended: the same as AnimationEndListener.
 */
class DismissAnimationListener extends AnimationEndListener {

	/**
	 * Built with the sheet whose fade-out animation it is attached to.
	 */
	DismissAnimationListener(IconActionSheetDialog dialog) {
		super(dialog);
	}
}
