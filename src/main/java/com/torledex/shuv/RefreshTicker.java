package com.torledex.shuv;

/**
 * Shows the preview's position once a second and reschedules itself until the player becomes
 * null.
 */
class RefreshTicker implements Runnable {

	final ShuvManagerFragment fragment;

	RefreshTicker(ShuvManagerFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
		if (fragment.mediaPlayer != null) {
			// Milliseconds become whole seconds: 125300 ms gives 125, which is shown as 2:05.
			int currentPosition = fragment.mediaPlayer.getCurrentPosition() / 1000;
			int seconds = currentPosition % 60;
			int minutes = (currentPosition - seconds) / 60;
			// Without a label the text is skipped, but the next tick is still posted.
			if (fragment.previewTime != null) {
				fragment.previewTime.setText(String.format("%d:%02d", minutes, seconds));
			}
			fragment.handler.postDelayed(fragment.progressTicker, 1000);
		}
	}

}
