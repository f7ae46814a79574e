package com.torledex.shuv;

/**
 * Ends a picture session that was not opened in time.
 */
class ImageTimeoutRunnable implements Runnable {
    /**
     * Holds only the service, so one instance can be posted repeatedly.
     */
    final ShuvService service;

    ImageTimeoutRunnable(ShuvService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.onImageTimeout();
    }
}
