/*
 * Posted when reading the SIP stream fails or a message is refused; tells the service to
 * disconnect with true.
 */
package com.torledex.shuv;

class SipErrorNotifier implements Runnable {
    final SipReadLoop reader;

    SipErrorNotifier(SipReadLoop reader) {
        this.reader = reader;
    }

    public void run() {
        reader.service.disconnect(true);
    }
}
