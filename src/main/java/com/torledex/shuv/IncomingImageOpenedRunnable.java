package com.torledex.shuv;

/**
 * The user opened the incoming picture: stops its timeout, stores it as viewed and plays its shuv.
 */
class IncomingImageOpenedRunnable implements Runnable {
    final ShuvService service;

    IncomingImageOpenedRunnable(ShuvService service) {
        this.service = service;
    }

    @Override
    public void run() {
        // The imagePending check makes a second open, or an open after the timeout already stored
        // the picture, do nothing.
        if (service.callState == ShuvService.IMAGE_IN && service.imagePending) {
            service.imagePending = false;
            service.handler.removeCallbacks(service.imageTimeout);
            service.storeEvent(service.remoteNo, service.userNo, true, 1, service.imageLine, 1, 2);
            service.playImageShuv(service.imageLine);
        }
    }
}
