package com.torledex.shuv;

import android.telephony.PhoneStateListener;

/**
 * Watches the phone's call state so a phone call during a voice call puts the voice call on hold.
 */
class CallStateHoldListener extends PhoneStateListener {
    final ShuvService service;

    CallStateHoldListener(ShuvService service) {
        this.service = service;
    }

    @Override
    public void onCallStateChanged(final int state, String number) {
        // Posted to the service's handler, so the state change is handled there and not in this
        // callback.
        service.handler.post(new HoldChangeRunnable(service, state));
    }
}
