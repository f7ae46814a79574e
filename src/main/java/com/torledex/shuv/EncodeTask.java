/*
 * Encodes the recorded PCM in the background into the fragment's mp3Data, then on the main thread
 * either returns to the recorded view if a cancel was requested or starts the upload.
 */
package com.torledex.shuv;

import android.os.AsyncTask;
import android.view.View;

class EncodeTask extends AsyncTask<Void, Void, Void> {

	final RecordFragment fragment;
	
	EncodeTask(RecordFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		// Sizes the output from the sample count, two bytes per sample; a full 2,646,000-byte
		// buffer gives 1.25 * 1,323,000 + 7200 = 1,660,950 bytes.
		fragment.mp3Length = (int) ((1.25 * (fragment.recordedLength / 2)) + 7200);
		fragment.mp3Data = new byte[fragment.mp3Length];
		// The call's return value replaces the capacity, so mp3Length afterwards is the number of
		// encoded bytes.
		fragment.mp3Length = fragment.encoder.encodeMP3(fragment.pcmBuffer, fragment.recordedLength, fragment.mp3Data, fragment.mp3Length);
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// The cancel flag is checked only after encoding has finished, so a cancel cannot shorten
		// the encoding.
		if (fragment.cancelRequested) {
			// cancelled: return to the recorded state
			fragment.state = RecordFragment.RECORDED;
			fragment.cancelRequested = false;
			fragment.defaultLayout.setVisibility(View.VISIBLE);
			fragment.progressLayout.setVisibility(View.GONE);
		} else {
			fragment.startUpload();
		}
	}

}
