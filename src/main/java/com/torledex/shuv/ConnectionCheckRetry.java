package com.torledex.shuv;

/**
 * Defers startCall onto the handler via the owning check task.
 */
class ConnectionCheckRetry implements Runnable {
    final ConnectionCheckTask connectionCheck;
    ConnectionCheckRetry (ConnectionCheckTask connectionCheck) {
        this.connectionCheck = connectionCheck;
    }
    @Override
    public void run() {
        connectionCheck.service.startCall();
    }
}
