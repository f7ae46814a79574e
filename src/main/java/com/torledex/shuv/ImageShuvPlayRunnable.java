package com.torledex.shuv;

/**
 * Plays the shuv of a picture opened later from the chat.
 */
class ImageShuvPlayRunnable implements Runnable {
    final ShuvService service;
    final String data;

    /**
     * data is captured here and handed to playImageShuv each time this runs.
     */
    ImageShuvPlayRunnable(ShuvService service, String data) {
        this.service = service;
        this.data = data;
    }

    @Override
    public void run() {
        service.playImageShuv(data);
    }
}
