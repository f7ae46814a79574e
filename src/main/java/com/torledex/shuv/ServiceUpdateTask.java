/*
 * Runnable wrapper that lets the service's sendRegister call be posted or scheduled on a handler.
 */
package com.torledex.shuv;

class ServiceUpdateTask implements Runnable {
    final ShuvService service;
    ServiceUpdateTask (ShuvService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.sendRegister();
    }
}
