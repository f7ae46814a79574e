/*
 * Attached by togglePlayback to each AudioTrack it creates. When the end marker is reached it
 * releases the track and restores the recorded state and play icon, as a manual stop would.
 */
package com.torledex.shuv;

import android.media.AudioTrack;
import android.media.AudioTrack.OnPlaybackPositionUpdateListener;

class PlaybackListener implements OnPlaybackPositionUpdateListener {

	final RecordFragment fragment;
	
	PlaybackListener(RecordFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onPeriodicNotification(AudioTrack track) {}

	@Override
	public void onMarkerReached(AudioTrack track) {
		track.release();
		fragment.player = null;
		fragment.centerButton.setImageDrawable(fragment.getResources().getDrawable(R.drawable.btn_play_big));
		fragment.state = RecordFragment.RECORDED;
		fragment.stopTimer();
	}

}
