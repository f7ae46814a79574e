/*
 * Delays one call to showImageAsync on the given view and source, so the load can be run later as
 * a Runnable.
 */
package com.torledex.shuv;

class LoadImageRunnable implements Runnable {
    final AdvancedImageView view;
    private final String source;

    LoadImageRunnable(AdvancedImageView imageView, String url) {
        view = imageView;
        source = url;
    }

    @Override
    public void run() {
        view.showImageAsync(source);
    }
}
