/*
 * Turns proximity sensor readings into ProximityNear and ProximityFar broadcasts from the service.
 * A reading below 1 counts as near and is broadcast only while the service is in a call. Any other
 * reading is broadcast as far, whether or not a call is active.
 */
package com.torledex.shuv;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

class ProximitySensorListener implements SensorEventListener {
    final ShuvService service;

    ProximitySensorListener(ShuvService service) {
        this.service = service;
    }

    public void onSensorChanged(SensorEvent event) {
        if (event.values[0] < 1) {
            if (service.inCall) {
                Intent intent = new Intent("SHUV_SERV_NOT");
                intent.putExtra("Type", "ProximityNear");
                service.sendBroadcast(intent);
            }
        } else {
            Intent intent = new Intent("SHUV_SERV_NOT");
            intent.putExtra("Type", "ProximityFar");
            service.sendBroadcast(intent);
        }
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
