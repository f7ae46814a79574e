package com.torledex.shuv;

import android.os.SystemClock;
import android.view.View;

/**
 * Redraws elapsed time as HH:MM:SS once a second for as long as the label is visible; hiding it
 * stops the loop.
 */
class TimerTickRunnable implements Runnable {
    final Container container;

    TimerTickRunnable(Container container) {
        this.container = container;
    }

    @Override
    public void run() {
        if (container.timerLabel.getVisibility() == View.VISIBLE) {
            // Example: 3725 s gives se 5, mi 2, ho 1, shown as 01:02:05. Hours are not wrapped, so
            // 100 hours shows as 100.
            long sec = (SystemClock.elapsedRealtime() - container.timestamp) / 1000;

            long se = sec % 60;
            long mi = ((sec - se) / 60) % 60;
            long ho = (((sec - se) - mi*60) / 3600);

            container.timerLabel.setText(String.format("%02d:%02d:%02d", ho, mi, se));

            // Posts callTimerTick instead of this object; the loop keeps going only if that field
            // refers to this runnable.
            container.handler.postDelayed(container.callTimerTick, 1000);
        }
    }
}
