/*
 * When run, tells the owning service to kill its transactions, passing null.
 */
package com.torledex.shuv;

class ServiceResetRunnable implements Runnable {
    final ShuvService service;

    ServiceResetRunnable(ShuvService owner) {
        this.service = owner;
    }

    @Override
    public void run() {
        service.killTransactions(null);
    }
}
