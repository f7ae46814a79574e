/*
 * Carries Intents posted as messages over to the given looper's thread and appends each one to the
 * collector's shared intents list.
 */
package com.obteria.common.base.connection;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class DialogHandler extends Handler {
    final IntentCollector collector;

    DialogHandler(IntentCollector collector, Looper looper) {
        super(looper);
        this.collector = collector;
    }

    @Override
    public void handleMessage(Message message) {
        // The cast throws ClassCastException if a message's obj is not an Intent.
        this.collector.intents.add((Intent)message.obj);
    }
}
