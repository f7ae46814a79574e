/*
 * Receives media packets on the service's mediaSocket at audio priority and passes each one to
 * handleUdpPacket. One 128-byte buffer is reused, so each packet must be handled before the next
 * receive overwrites it; longer datagrams are cut to 128 bytes.
 */
package com.torledex.shuv;

import android.os.Process;

import java.net.DatagramPacket;

class UdpReceiveLoop implements Runnable {
    final ShuvService service;

    UdpReceiveLoop(ShuvService service) {
        this.service = service;
    }

    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
        byte[] buffer = new byte[128];
        try {
            for (;;) {
                DatagramPacket packet = new DatagramPacket(buffer, 128);
                service.mediaSocket.receive(packet);
                service.handleUdpPacket(packet);
            }
        } catch (Exception e) {
            service.log("Cannot read from udp socket. Reason:", e.getMessage() == null ? "No Additional Info" : e.getMessage());
        }
    }
}
