/*
 * Starts playback as soon as the media player reports that it is prepared; the fragment field is
 * not read.
 */
package com.torledex.shuv;

import android.media.MediaPlayer;

class StartPlaybackListener implements MediaPlayer.OnPreparedListener {

	final ConversationFragment fragment;

	StartPlaybackListener(ConversationFragment parent) {
		fragment = parent;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
	}

}
