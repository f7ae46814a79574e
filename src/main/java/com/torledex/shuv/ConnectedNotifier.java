/*
 * Runs after a successful SIP connect and asks the service to register if it is connected.
 */
package com.torledex.shuv;

class ConnectedNotifier implements Runnable {
    final ConnectivityCheckTask connectivityTask;
    ConnectedNotifier (ConnectivityCheckTask task) {
        connectivityTask = task;
    }

    @Override
    public void run() {
        connectivityTask.starter.service.registerIfConnected();
    }
}
