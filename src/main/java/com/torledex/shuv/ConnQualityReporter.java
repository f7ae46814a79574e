/*
 * While the service is in a call, this estimates lost packets as the shortfall from an expected 25
 * since the last run. It broadcasts that figure, resets the service's packet counter and schedules
 * the next run.
 */
package com.torledex.shuv;

import android.content.Intent;

class ConnQualityReporter implements Runnable {
    final ShuvService service;
    ConnQualityReporter(ShuvService service) {
        this.service = service;
    }

    @Override
    public void run() {
        if (service.inCall) {
            // For example, 20 packets received gives 5 lost, and 30 received is clamped to 0.
            int lostPackets = 25 - service.packetCount;
            if (lostPackets < 0) {
                lostPackets = 0;
            }
            Intent i = new Intent("SHUV_SERV_NOT");
            i.putExtra("Type","ConnQuality");
            i.putExtra("LostPackets", lostPackets);
            service.sendBroadcast(i);
            // The reset makes each report count only the packets since the previous report.
            service.packetCount = 0;
            // Reschedules itself through connQualityTask; stops once inCall is false.
            service.handler.postDelayed(service.connQualityTask, 1000);
        }
    }
}
