package com.torledex.shuv;

/**
 * Adds a chat message received during a call to the message list and announces it.
 */
class CallMessageRunnable implements Runnable {
    final ShuvService service;
    final String text;

    CallMessageRunnable(ShuvService service, String text) {
        this.service = service;
        this.text = text;
    }

    @Override
    public void run() {
        // Added before the broadcast, so receivers that read the list already find the message.
        service.messages.add(new TimestampedValue(service, text, true));
        service.broadcast("IncomingMessage");
    }
}
