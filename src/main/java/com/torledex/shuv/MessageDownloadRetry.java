/*
 * Runnable posted after a failed message download; running it calls the service's loadShuvs again.
 */
package com.torledex.shuv;

class MessageDownloadRetry implements Runnable {
    final MessageDownloadTask task;

    MessageDownloadRetry(MessageDownloadTask task) {
        this.task = task;
    }

    public void run() {
        task.service.loadShuvs();
    }
}
