/*
 * Runnable posted after a failed call notice; running it calls recordMissedCall again with the
 * same call type and extra the failed task carried.
 */
package com.torledex.shuv;

class CallNotifyRetry implements Runnable {
    final CallNotifyTask task;
    private final int callType;
    private final String extra;

    CallNotifyRetry(CallNotifyTask task, int callType, String extra) {
        this.task = task;
        this.callType = callType;
        this.extra = extra;
    }

    public void run() {
        task.service.recordMissedCall(callType, extra);
    }
}
