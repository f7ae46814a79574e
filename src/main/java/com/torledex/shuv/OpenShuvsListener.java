/*
 * Click handler that switches the container to the Shuvs tab, handing it a runnable that refreshes
 * that tab's list.
 */
package com.torledex.shuv;

import android.view.View;

class OpenShuvsListener implements View.OnClickListener {
    final Container container;

    OpenShuvsListener(Container container) {
        this.container = container;
    }

    @Override
    public void onClick(View view) {
        container.switchTab("Shuvs", new OpenShuvsRunnable(this));
    }
}
