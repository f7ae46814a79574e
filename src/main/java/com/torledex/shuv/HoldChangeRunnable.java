package com.torledex.shuv;

import android.telephony.TelephonyManager;

/**
 * Puts the voice call on hold while the phone's call state is not idle, and takes it off hold
 * when it is.
 */
class HoldChangeRunnable implements Runnable {
    final ShuvService service;
    final int state;

    HoldChangeRunnable(ShuvService service, int state) {
        this.service = service;
        this.state = state;
    }

    @Override
    public void run() {
        // Ringing and off-hook both count as not idle, so either one puts the call on hold.
        service.setHold(state != TelephonyManager.CALL_STATE_IDLE);
    }
}
