/*
 * Sends the remote key hint as a UDP ping through the shared media socket to each of three remote
 * candidates that has not yet answered. Send failures are logged and do not stop the remaining
 * candidates. The task reposts itself every 250 ms until ConnectionChecksDeadline chooses a
 * destination.
 */
package com.torledex.shuv;

import java.net.DatagramPacket;
import java.net.InetAddress;

class PingSender implements Runnable {
    final ShuvService service;

    PingSender(ShuvService service) {
        this.service = service;
    }

    @Override
    public void run() {
        DatagramPacket packet;
        byte[] pg = service.remoteKeyHint.getBytes();
        // With no media socket, nothing is sent, but the task still reschedules itself below.
        if (service.mediaSocket != null) {
            // Candidate 1 is skipped once gotPong2 is set, or when its IP equals 255.255.255.255.
            if (!service.gotPong2 && !service.candidate1Ip.equals("255.255.255.255")) {
                service.log("INFO", "Sending ping: " + service.remoteKeyHint + " from 1\r\n");
                try {
                    packet = new DatagramPacket(pg, pg.length, InetAddress.getByName(service.candidate1Ip), service.candidate1Port);
                    service.mediaSocket.send(packet);
                } catch (Exception e) {
                    // A null exception message is replaced with placeholder text, so the log
                    // always gets a reason.
                    String message = e.getMessage();
                    if (message == null) {
                        message = "No Additional Info";
                    }
                    service.log("Cannot send from checksocket 1. Reason:", message);
                }
            }
            // Candidate 2 is pinged on its local port and is skipped once gotPong1Or2 is set.
            if(!service.gotPong1Or2) {
                service.log("INFO", "Sending ping: " + service.remoteKeyHint + " from 2\r\n");
                try {
                    packet = new DatagramPacket(pg, pg.length, InetAddress.getByName(service.candidate2Ip), service.candidate2LocalPort);
                    service.mediaSocket.send(packet);
                } catch (Exception e) {
                    String message = e.getMessage();
                    if (message == null) {
                        message = "No Additional Info";
                    }
                    service.log("Cannot send from checksocket 2. Reason:", message);
                }
            }
            // Candidate 3 is pinged until its pong arrives. Its pong decides whether the call
            // starts when the deadline runs.
            if(!service.gotPong3) {
                service.log("INFO", "Sending ping: " + service.remoteKeyHint + " from 3\r\n");
                try {
                    packet = new DatagramPacket(pg, pg.length, InetAddress.getByName(service.candidate3Ip), service.candidate3Port);
                    service.mediaSocket.send(packet);
                } catch (Exception e) {
                    String message = e.getMessage();
                    if (message == null) {
                        message = "No Additional Info";
                    }
                    service.log("Cannot send from checksocket 3. Reason:", message);
                }
            }
        }
        // Keeps pinging only while both remoteAddress is null and remotePort is 0. Setting either
        // one stops the loop.
        if (service.remoteAddress == null && service.remotePort == 0) {
            service.handler.postDelayed(service.pingTask, 250);
        }
    }
}
