/*
 * Starts a MediaPlayer playing as soon as it reports prepared; keeps the owning service.
 */
package com.torledex.shuv;

import android.media.MediaPlayer;

class ShuvPlayerStarter implements MediaPlayer.OnPreparedListener {

    final ShuvService service;

    ShuvPlayerStarter(ShuvService owner) {
        this.service = owner;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        player.start();
    }
}
