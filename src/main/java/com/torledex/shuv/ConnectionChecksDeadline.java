/*
 * Ends the connection-check phase: it stops pending pings, broadcasts ConnectionChecksEnded and
 * clears checkingConnection. If a pong arrived from candidate 3, that candidate's IP and port
 * become the call destination and a CallStarter is posted to the handler. Otherwise it hangs up,
 * closes and clears the media socket, and broadcasts FailedConnChecks.
 */
package com.torledex.shuv;

import android.content.Intent;

import java.net.InetAddress;

class ConnectionChecksDeadline implements Runnable {
    final ShuvService service;
    ConnectionChecksDeadline (ShuvService service) {
        this.service = service;
    }

    @Override
    public void run() {
        // Removes any queued PingSender run, so no more pings go out after the deadline.
        service.handler.removeCallbacks(service.pingTask);
        Intent i = new Intent("SHUV_SERV_NOT");
        i.putExtra("Type", "ConnectionChecksEnded");
        service.sendBroadcast(i);
        service.checkingConnection = false;
        if (service.gotPong3) {
            //use candidate3 as destination, start the call
            try {
                service.remoteAddress = InetAddress.getByName(service.candidate3Ip);
            } catch (Exception e) {
                String message = e.getMessage();
                if (message == null) {
                    message = "No Additional Info";
                }
                service.log("Cannot create targetAddr from rc3_ip. Reason:", message);
            }
            // Once remoteAddress is non-null or remotePort is non-zero, PingSender no longer
            // reschedules itself.
            service.remotePort = service.candidate3Port;
            service.log("INFO", "Using address " + service.remoteAddress.getHostAddress() + ":" + service.remotePort);
            service.handler.post(new CallStarter(this));
        } else {
            // connection checks failed: hang up, close the socket and notify
            service.hangup();
            if (service.mediaSocket != null) {
                service.mediaSocket.close();
                service.mediaSocket = null;
            }
            service.log("INFO", "Connection checks are ended prematurely!");
            Intent intent = new Intent("SHUV_SERV_NOT");
            intent.putExtra("Type", "FailedConnChecks");
            service.sendBroadcast(intent);
        }
    }
}
