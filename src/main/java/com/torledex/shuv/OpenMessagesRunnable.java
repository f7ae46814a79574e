/*
 * Runnable that looks up the Messages tab fragment, casts it to MessagesFragment, and shows the
 * thread whose key is the stored intent's "u" extra.
 */
package com.torledex.shuv;

import android.content.Intent;

class OpenMessagesRunnable implements Runnable {
    final OpenMessagesListener listener;
    private final Intent intent;

    OpenMessagesRunnable(OpenMessagesListener listener, Intent intent) {
        this.listener = listener;
        this.intent = intent;
    }

    @Override
    public void run() {
        ((MessagesFragment)listener.container.getTabFragment("Messages")).showThread(intent.getStringExtra("u"));
    }
}
