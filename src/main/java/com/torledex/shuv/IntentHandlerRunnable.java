package com.torledex.shuv;

import android.content.Intent;

/**
 * Handles an intent given to the service, on the service's handler thread.
 */
class IntentHandlerRunnable implements Runnable {
    final ShuvService service;
    final Intent intent;

    IntentHandlerRunnable(ShuvService service, Intent intent) {
        this.service = service;
        this.intent = intent;
    }

    @Override
    public void run() {
        // Runs on the service's handler thread, so intents are handled in order with the other
        // work queued there.
        service.onIntent(intent);
    }
}
