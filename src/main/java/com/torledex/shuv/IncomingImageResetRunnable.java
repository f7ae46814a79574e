package com.torledex.shuv;

/**
 * Stops the picture's music and ends the incoming picture session, if one is open.
 */
class IncomingImageResetRunnable implements Runnable {
    final ShuvService service;

    IncomingImageResetRunnable(ShuvService service) {
        this.service = service;
    }

    @Override
    public void run() {
        // The player stops in any state; only the session clearing waits for IMAGE_IN.
        service.stopPlayer(service.shuvPlayer);
        service.shuvPlayer = null;
        if (service.callState == ShuvService.IMAGE_IN) {
            service.handler.removeCallbacks(service.imageTimeout);
            service.clearCall();
        }
    }
}
