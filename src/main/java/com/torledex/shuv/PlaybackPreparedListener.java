/*
 * Starts the preview player once its asynchronous prepare finishes, since playPreview only calls
 * prepareAsync.
 */
package com.torledex.shuv;

import android.media.MediaPlayer;

class PlaybackPreparedListener implements MediaPlayer.OnPreparedListener {

    final UserData fragment;

    PlaybackPreparedListener(UserData fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        mp.start();
    }
}
