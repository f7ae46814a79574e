/*
 * Shows elapsed playback time as m:ss and reposts progressRunnable every second while a player
 * exists; once player is null, rescheduling stops.
 */
package com.torledex.shuv;

class ProgressUpdateRunnable implements Runnable {
	
	final UserData fragment;

	ProgressUpdateRunnable(UserData fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
		if (fragment.player != null) {
			int currentPosition = fragment.player.getCurrentPosition() / 1000;
			int seconds = currentPosition % 60;
		    // For example, 125 s gives seconds 5 and minutes 2, which shows as "2:05".
		    int minutes = (currentPosition - seconds) / 60;
			if (fragment.durationView != null) {
				fragment.durationView.setText(String.format("%d:%02d", minutes, seconds));
			}
			fragment.handler.postDelayed(fragment.progressRunnable, 1000);
		}
	}

}
