package com.torledex.shuv;

/**
 * Checks for the STUN server's answer to the last binding request.
 */
class StunCheckRunnable implements Runnable {
    final ShuvService service;

    StunCheckRunnable(ShuvService service) {
        this.service = service;
    }

    @Override
    public void run() {
        // Only a hand-off; the posting code decides when the check runs.
        service.checkStun();
    }
}
