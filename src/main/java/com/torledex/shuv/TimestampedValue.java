package com.torledex.shuv;

import java.util.Calendar;

/**
 * Pairs an in-call chat message and whether it came in with its creation time.
 */
class TimestampedValue {
        final ShuvService service;
        private int timestamp;
        public String message;
        public boolean incoming;
        public TimestampedValue (ShuvService service, String message, boolean incoming) {
            this.service = service;
            // Seconds since the epoch, truncated to int.
            this.timestamp = (int)(Calendar.getInstance().getTimeInMillis()/1000);
            this.message = message;
            this.incoming = incoming;
        }
    }
