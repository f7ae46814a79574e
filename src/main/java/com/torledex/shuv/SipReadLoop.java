/*
 * Reads SIP text from the service's sipReader on a background thread, cuts it into header blocks
 * and bodies, and posts each piece to the handler thread for handleSipMessage. Between reads it
 * keeps unparsed chars at the start of a local buffer. It shares pendingBodyLength with the
 * service to remember that a body is due after a header block. A read failure, an end of stream, a
 * bad Content-Length or an overfull buffer each posts a disconnect and ends the thread.
 */
package com.torledex.shuv;

class SipReadLoop implements Runnable {
    final ShuvService service;

    SipReadLoop(ShuvService service) {
        this.service = service;
    }

    /**
     * Bodies larger than the 1024-char buffer are refused, and so are header blocks that fill it,
     * because a message must fit whole in the buffer before it can be cut out.
     */
    public void run() {
        char[] buffer = new char[1024];
        int available = 0;
        for (;;) {
            int count;
            try {
                // New chars go after the ones still waiting, so a message split across reads is
                // joined before it is cut.
                count = service.sipReader.read(buffer, available, buffer.length - available);
            } catch (Exception e) {
                service.handler.post(new SipErrorNotifier(this));
                service.log("Cannot read from sip socket. Reason:", e.getMessage() == null ? "No Additional Info" : e.getMessage());
                return;
            }
            if (count >= 0) {
                available += count;
                for (;;) {
                    int start, end;
                    if (service.pendingBodyLength > 0) {
                        // A message body of the announced length is pending
                        if (available >= service.pendingBodyLength) {
                            // Chosen so that start + end equals the body length and start + 4
                            // consumes exactly the body; for example, a 30-char body gives start
                            // 26 and end 4.
                            start = service.pendingBodyLength - 4;
                            end = 4;
                            service.pendingBodyLength = 0;
                        } else {
                            break;
                        }
                    } else {
                        // Headers end at a blank line, which is consumed but not kept
                        start = service.findHeaderEnd(buffer, available);
                        if (start >= 0) {
                            end = 0;
                        } else {
                            break;
                        }
                    }
                    // Worked case: 150 chars, with headers ending at 100 and Content-Length 30.
                    // This gives a 100-char header block and leaves 46 chars after dropping the 4
                    // that follow it. The next pass then cuts a 30-char body and keeps 16 chars
                    // for the next message.
                    String data = String.copyValueOf(buffer, 0, start + end);
                    if (available == start + 4) {
                        available = 0;
                    } else {
                        if (available - (start + 4) < 0) {
                            service.log("", "Hey");
                        }
                        available -= (start + 4);
                        System.arraycopy(buffer, start + 4, buffer, 0, available);
                    }
                    service.log("Received", data);
                    // The message is posted before its Content-Length is read, so the handler
                    // receives headers before their body.
                    service.handler.post(new SipMessageDispatcher(this, data));
                    String[] lines = data.split("\r\n");
                    String contentLengthHeader = service.getSipHeader(SipHeaderLine.SIP_CONTENTLENGTH_LINE, lines);
                    if (contentLengthHeader != null) {
                        int contentLength;
                        try {
                            // The value is taken after the first colon and trimmed; a missing or
                            // non-numeric value becomes -1 and is refused.
                            contentLength = Integer.parseInt(contentLengthHeader.split(":")[1].trim());
                        } catch (RuntimeException e) {
                            contentLength = -1;
                        }
                        // A length of 0 expects no body; more than 1024 could never fit in the
                        // buffer and is refused.
                        if (contentLength < 0 || contentLength > buffer.length) {
                            service.handler.post(new SipErrorNotifier(this));
                            service.log("Cannot read from sip socket. Reason:", "Invalid Content-Length");
                            return;
                        }
                        service.pendingBodyLength = contentLength;
                    }
                    // With nothing left, the inner loop stops and waits for the next read;
                    // otherwise it tries to cut another message from what remains.
                    if (available <= 0) {
                        break;
                    }
                }
                if (available == buffer.length) {
                    service.handler.post(new SipErrorNotifier(this));
                    service.log("Cannot read from sip socket. Reason:", "Headers longer than the buffer");
                    return;
                }
            } else {
                // -1 from read means end of stream, which is reported through the EOF notifier
                // rather than the error one.
                service.handler.post(new SipEofNotifier(this));
                service.log("Cannot read from sip socket. Reason:", "Read returned -1");
                return;
            }
        }
    }
}
