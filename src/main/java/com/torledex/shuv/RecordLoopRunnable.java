package com.torledex.shuv;

/**
 * Runs on its own thread and fills pcmBuffer until it is full or a stop is requested. A negative
 * error code from read() counts as nothing read.
 */
class RecordLoopRunnable implements Runnable {

	final RecordFragment fragment;

	RecordLoopRunnable(RecordFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
		while (fragment.recordedLength < fragment.pcmBuffer.length && !fragment.stopRequested) {
			fragment.recordedLength += Math.max(fragment.recorder.read(fragment.pcmBuffer, fragment.recordedLength, fragment.pcmBuffer.length - fragment.recordedLength), 0);
		}
		if (fragment.recordedLength == fragment.pcmBuffer.length
				|| fragment.stopRequested) {
			// Stopping is posted to the handler's thread so the recorder and views are touched
			// there.
			fragment.handler.post(new StopRecordingRunnable(this));
		}
	}

}
