/*
 * Runnable that fetches the Shuvs tab fragment, casts it to UserData and refreshes its list.
 */
package com.torledex.shuv;

class OpenShuvsRunnable implements Runnable {
    final OpenShuvsListener listener;

    OpenShuvsRunnable(OpenShuvsListener listener) {
        this.listener = listener;
    }
    @Override
    public void run() {
        ((UserData)listener.container.getTabFragment("Shuvs")).refreshList();
    }
}
