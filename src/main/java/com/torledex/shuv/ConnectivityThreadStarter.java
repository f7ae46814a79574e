/*
 * Starts ConnectivityCheckTask on a new thread, so the SIP connect attempt runs off the caller's
 * thread.
 */
package com.torledex.shuv;

class ConnectivityThreadStarter implements Runnable {
    final ShuvService service;

    ConnectivityThreadStarter (ShuvService service) {
        this.service = service;
    }

    @Override
    public void run() {
        new Thread(new ConnectivityCheckTask(this)).start();
    }
}
