/*
 * Runnable posted after a failed assignments fetch; running it calls the service's loadAds again.
 */
package com.torledex.shuv;

class AssignmentsFetchRetry implements Runnable {
    final AssignmentsFetchTask task;

    AssignmentsFetchRetry(AssignmentsFetchTask task) {
        this.task = task;
    }

    public void run() {
        task.service.loadAds();
    }
}
