/*
 * Runs on its own thread at audio priority, reading recorded samples into the service's
 * recordBuffer and sending them over the media socket as numbered voice packets. It shares
 * recordBuffer, bufferedSamples, voicePacket, outgoingSamples and packetCounter with the service.
 * It stops once audioRecord is null or audioRunning is false, which is checked before each read.
 */
package com.torledex.shuv;

import android.os.Process;

import java.net.DatagramPacket;

class RecordingLoop implements Runnable {
    final ShuvService service;

    RecordingLoop(ShuvService service) {
        this.service = service;
    }

    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
        while (
            service.audioRecord != null && service.audioRunning
        ) {
            int count;
            try {
                // A read asks only for what is missing to complete a 320-sample frame, so
                // bufferedSamples never passes 320; for example, with 200 buffered it asks for
                // 120.
                count = service.audioRecord.read(service.recordBuffer, service.bufferedSamples, 320 - service.bufferedSamples);
            } catch (Exception e) {
                service.log("Cannot read from recorder. Reason:", e.getMessage() == null ? "No Additional Info" : e.getMessage());
                count = 0;
            }
            // An error code, like a failed read, counts as nothing read.
            service.bufferedSamples += Math.max(count, 0);
            while (service.bufferedSamples >= 320) {
                // Packet header: the sequence number, little-endian
                service.voicePacket[0] = (byte) (service.packetCounter & 0xFF);
                service.voicePacket[1] = (byte) ((service.packetCounter & 0xFF00) >> 8);
                service.voicePacket[2] = (byte) ((service.packetCounter & 0xFF0000) >> 16);
                service.voicePacket[3] = (byte) ((service.packetCounter & 0xFF000000) >> 24);
                // The frame is copied out before the buffer shifts. The shift moves
                // bufferedSamples - 320 leftover samples to the front, which is zero because the
                // read capped the total at 320.
                System.arraycopy(service.recordBuffer, 0, service.outgoingSamples, 0, 320);
                System.arraycopy(service.recordBuffer, 320, service.recordBuffer, 0, service.bufferedSamples - 320);
                service.bufferedSamples -= 320;
                // A frame becomes a packet only when the call is not on local hold and outgoing
                // returns a positive value; otherwise the frame is dropped without advancing the
                // counter.
                if (
                        !service.localHold && service.nativeLib.outgoing(service.outgoingSamples, service.voicePacket, service.muted, service.packetCounter) > 0
                        ) {
                    try {
                        service.mediaSocket.send(new DatagramPacket(
                            service.voicePacket, service.getVoicePacketLength(), service.remoteAddress, service.remotePort
                        ));
                        // The counter advances only after a successful send, so after a failed
                        // send the same number goes on the next frame.
                        service.packetCounter++;
                    } catch (Exception e) {
                        service.log("Cannot send voice data. Reason:", e.getMessage() == null ? "No Additional Info" : e.getMessage());
                    }
                }
            }
        }
    }
}
