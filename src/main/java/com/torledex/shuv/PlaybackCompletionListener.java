/*
 * Releases the preview player and resets the playing row when a preview finishes, through the
 * fragment's stopPlayback.
 */
package com.torledex.shuv;

import android.media.MediaPlayer;

class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {

    final UserData fragment;

    PlaybackCompletionListener(UserData fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        fragment.stopPlayback();
    }
}
