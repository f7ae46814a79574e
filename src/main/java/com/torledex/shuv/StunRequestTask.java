/*
 * Sends one 20-byte STUN binding request on the service's STUN socket and schedules the service's
 * stunCheckTask to run one second later. The header is eight fixed bytes followed by a fresh
 * 12-byte random transaction ID. A missing socket stops the run without scheduling the check,
 * while a random-source or send failure is only logged.
 */
package com.torledex.shuv;

import java.net.DatagramPacket;
import java.security.SecureRandom;

// StunRequestTask: Sends a STUN binding request to the Stun server.

class StunRequestTask implements Runnable {

    final ShuvService service;

    StunRequestTask(ShuvService owner) {
        this.service = owner;
    }

    @Override
    public void run() {
        // Without a socket nothing is sent and stunCheckTask is not rescheduled.
        if (service.stunSocket == null) {
            return;
        }

        // Construct STUN request packet (20 bytes)
        byte[] stunRequest = new byte[20];

        stunRequest[0] = 0;
        stunRequest[1] = 1;
        stunRequest[2] = 0;
        stunRequest[3] = 0;
        stunRequest[4] = 33;
        stunRequest[5] = 18;
        stunRequest[6] = -92;
        stunRequest[7] = 66;

        byte[] transactionId = new byte[12];

        try {
            // If the random source fails, the error is logged and the request is still sent.
            SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");
            secureRandom.nextBytes(transactionId);
        } catch (Exception e) {
            String errorMsg = e.getMessage();
            service.log("Cannot get random bytes. Reason:",
                    errorMsg == null ? "No Additional Info" : errorMsg);
        }

        for (int i = 0; i < 12; i++) {
            stunRequest[i + 8] = transactionId[i];
        }

        try {
            // The packet carries no destination address, so it goes to the peer the socket is
            // connected to.
            service.stunSocket.send(new DatagramPacket(stunRequest, 20));
        } catch (Exception e) {
            String errorMsg = e.getMessage();
            service.log("Cannot send stun request. Reason:",
                    errorMsg == null ? "No Additional Info" : errorMsg);
        }

        // Scheduled after every send attempt, including a failed one.
        service.handler.postDelayed(service.stunCheckTask, 1000L);
    }
}
