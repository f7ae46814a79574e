/*
 * Runnable that commits the container's pending fragment transaction, then runs its pending tab
 * task, clearing each field after its step succeeds. If either step throws, it reposts
 * container.tabChangeTask after 100 ms. A transaction that already committed is not committed
 * again.
 */
package com.torledex.shuv;

class TabChangeRunnable implements Runnable {
    final Container container;

    TabChangeRunnable(Container container) {
        this.container = container;
    }

    @Override
    public void run() {
        try {
            if (container.transaction != null) {
                container.transaction.commit();
                container.transaction = null;
            }
            if (container.pendingTabTask != null) {
                container.pendingTabTask.run();
                container.pendingTabTask = null;
            }
        } catch (RuntimeException e) {
            container.handler.postDelayed(container.tabChangeTask, 100);
        }
    }
}
