/*
 * Runnable posted after a failed ad fetch; running it calls the service's loadAd again.
 */
package com.torledex.shuv;

class AdFetchRetry implements Runnable {
    final AdFetchTask task;

    AdFetchRetry(AdFetchTask task) {
        this.task = task;
    }

    public void run() {
        task.service.loadAd();
    }
}
