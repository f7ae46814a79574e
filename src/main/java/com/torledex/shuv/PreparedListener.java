package com.torledex.shuv;

import android.media.MediaPlayer;

/**
 * Starts a shuv manager preview once its player has finished preparing asynchronously.
 */
class PreparedListener implements MediaPlayer.OnPreparedListener {

	final ShuvManagerFragment fragment;

	PreparedListener(ShuvManagerFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// The preview starts once asynchronous preparation has finished.
		mp.start();
	}
}
