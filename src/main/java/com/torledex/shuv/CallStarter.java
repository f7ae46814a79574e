/*
 * Runnable that starts the call on the service reached through the connection-check deadline task
 * that created it.
 */
package com.torledex.shuv;

class CallStarter implements Runnable {
    final ConnectionChecksDeadline connectionCheck;
    CallStarter (ConnectionChecksDeadline connectionCheck) {
        this.connectionCheck = connectionCheck;
    }
    @Override
    public void run() {
        connectionCheck.service.startCall();
    }
}
