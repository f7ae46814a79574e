/*
 * On its own thread, this tries the SIP connection. On success it marks the service connected and
 * posts registration to the handler. On failure it broadcasts Disconnected and schedules
 * reconnectTask five seconds later.
 */
package com.torledex.shuv;

import android.content.Intent;

class ConnectivityCheckTask implements Runnable {
    final ConnectivityThreadStarter starter;
    ConnectivityCheckTask (ConnectivityThreadStarter starter) {
        this.starter = starter;
    }

    @Override
    public void run() {
        if (starter.service.connectSip()) {
            starter.service.connected = true;
            // continue on the service's handler thread
            starter.service.handler.post(new ConnectedNotifier(this));
        } else {
            Intent intent = new Intent("SHUV_SERV_NOT");
            intent.putExtra("Type", "Disconnected");
            starter.service.sendBroadcast(intent);
            starter.service.handler.postDelayed(starter.service.reconnectTask, 5000);
        }
    }
}
