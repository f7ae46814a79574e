/*
 * Starts a MediaPlayer as soon as it reports prepared, holding its owning service.
 */
package com.torledex.shuv;

import android.media.MediaPlayer;

class PreparedPlayerStarter implements MediaPlayer.OnPreparedListener {
    final ShuvService service;

    PreparedPlayerStarter(ShuvService owner) {
        this.service = owner;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
    }
}
