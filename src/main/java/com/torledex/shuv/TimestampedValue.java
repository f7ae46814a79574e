package com.torledex.shuv;

import java.util.Calendar;

/**
 * Pairs a message and flag with its creation time.
 */
class TimestampedValue {
        final ShuvService service;
        private int timestamp;
        public String message;
        public boolean flag;
        public TimestampedValue (ShuvService service, String message, boolean flag) {
            this.service = service;
            // Seconds since the epoch, truncated to int.
            this.timestamp = (int)(Calendar.getInstance().getTimeInMillis()/1000);
            this.message = message;
            this.flag = flag;
        }
    }
