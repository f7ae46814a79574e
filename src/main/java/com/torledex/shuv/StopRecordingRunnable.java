/*
 * Posted to the main thread by the record loop once it ends. It stops the AudioRecord, moves the
 * fragment to RECORDED, and switches the icon, timer and redo button to match.
 */
package com.torledex.shuv;

import android.view.View;

class StopRecordingRunnable implements Runnable {

	final RecordLoopRunnable recordLoop;
	
	StopRecordingRunnable(RecordLoopRunnable recordLoop) {
		this.recordLoop = recordLoop;
	}

	@Override
	public void run() {
		// failures while stopping the recorder are ignored
		try {
			// If stop throws, none of the later steps run, so state remains RECORDING.
			recordLoop.fragment.recorder.stop();
			recordLoop.fragment.recorder = null;
			recordLoop.fragment.state = RecordFragment.RECORDED;
			recordLoop.fragment.stopTimer();
			recordLoop.fragment.centerButton.setImageDrawable(recordLoop.fragment.getResources().getDrawable(R.drawable.btn_play_big));
			recordLoop.fragment.redoButton.setVisibility(View.VISIBLE);
		} catch (Exception e) {
		}

	}

}
