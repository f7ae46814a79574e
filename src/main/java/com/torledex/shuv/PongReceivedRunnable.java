package com.torledex.shuv;

import java.net.InetAddress;

/**
 * A pong came from candidate 1 or 2: ends the connection checks and starts the call with that
 * address and port, unless checks are already over.
 */
class PongReceivedRunnable implements Runnable {
    final ShuvService service;
    final InetAddress address;
    final int port;

    PongReceivedRunnable(ShuvService service, InetAddress address, int port) {
        this.service = service;
        this.address = address;
        this.port = port;
    }

    @Override
    public void run() {
        // Both tests make a late second pong, or one that arrives after the deadline ended the
        // checks, start nothing.
        if (service.checkingConnection && service.remoteAddress == null) {
            // The ping and deadline tasks are removed before startCall, so neither can fire into
            // the running call.
            service.handler.removeCallbacks(service.pingTask);
            service.handler.removeCallbacks(service.checksDeadline);
            service.remoteAddress = address;
            service.remotePort = port;
            service.checkingConnection = false;
            service.broadcast("ConnectionChecksEnded");
            service.startCall();
        }
    }
}
