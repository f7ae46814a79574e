/*
 * Carries one cut-out SIP message to the handler thread, where handleSipMessage receives messages
 * in the order the reader posted them.
 */
package com.torledex.shuv;

class SipMessageDispatcher implements Runnable {
    final SipReadLoop reader;
    private final String message;

    SipMessageDispatcher(SipReadLoop reader, String message) {
        this.reader = reader;
        this.message = message;
    }

    public void run() {
        reader.service.handleSipMessage(message);
    }
}
