package com.torledex.shuv;

/**
 * Ends any call, disconnects without reconnecting and stops the handler thread.
 */
class ServiceShutdownRunnable implements Runnable {
    final ShuvService service;

    ServiceShutdownRunnable(ShuvService service) {
        this.service = service;
    }

    @Override
    public void run() {
        // The call ends before the disconnect. quit comes last, so both still run on this thread.
        service.endCall();
        service.disconnect(false);
        service.thread.quit();
    }
}
