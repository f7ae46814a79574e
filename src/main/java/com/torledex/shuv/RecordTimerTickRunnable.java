package com.torledex.shuv;

import android.view.View;

/**
 * Updates timerLabel once a second. While recording it shows whole seconds of captured audio
 * (88200 bytes per second). Otherwise it counts elapsedSeconds upward.
 */
class RecordTimerTickRunnable implements Runnable {

	final RecordFragment fragment;
	
	RecordTimerTickRunnable(RecordFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
		// just in case a delay occurred and
		// we're no longer visible / active..
		if (fragment.timerLabel.getVisibility() == View.VISIBLE) {
			// The ternary promotes elapsedSeconds to double. The post-increment shows the current
			// count and then adds one. For example, 176400 recorded bytes show 02.
			fragment.timerLabel.setText(String.format("%02.0f",fragment.state == RecordFragment.RECORDING ? Math.floor(fragment.recordedLength / 88200) : fragment.elapsedSeconds++));
			fragment.handler.postDelayed(fragment.timerTick, 1000);
		}
	}

}
