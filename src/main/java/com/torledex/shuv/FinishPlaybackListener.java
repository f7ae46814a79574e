/*
 * Stops the conversation's playback when the media player reports that it has reached the end.
 */
package com.torledex.shuv;

import android.media.MediaPlayer;

class FinishPlaybackListener implements MediaPlayer.OnCompletionListener {

	final ConversationFragment fragment;

	FinishPlaybackListener(ConversationFragment parent) {
		fragment = parent;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		fragment.stopPlayback();
	}

}
