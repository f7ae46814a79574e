/*
 * Posted when the SIP stream ends; tells the service to disconnect with true.
 */
package com.torledex.shuv;

class SipEofNotifier implements Runnable {
    final SipReadLoop reader;

    SipEofNotifier(SipReadLoop reader) {
        this.reader = reader;
    }

    public void run() {
        reader.service.disconnect(true);
    }
}
