/*
 * Runnable posted after a failed stats upload; running it calls startStatsUpload again.
 */
package com.torledex.shuv;

class StatsUploadRetry implements Runnable {
    final StatsUploadTask task;

    StatsUploadRetry(StatsUploadTask task) {
        this.task = task;
    }

    public void run() {
        task.service.startStatsUpload();
    }
}
