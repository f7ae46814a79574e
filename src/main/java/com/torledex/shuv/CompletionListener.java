/*
 * Stops the manager fragment's preview when the media player reaches the end of the track.
 */
package com.torledex.shuv;

import android.media.MediaPlayer;

class CompletionListener implements MediaPlayer.OnCompletionListener {

	final ShuvManagerFragment fragment;

	CompletionListener(ShuvManagerFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		fragment.stopPreview();
	}
}
