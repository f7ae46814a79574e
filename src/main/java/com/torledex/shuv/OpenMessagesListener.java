/*
 * Click handler that switches the container to the Messages tab and passes a runnable that opens
 * the thread named by the intent's "u" extra.
 */
package com.torledex.shuv;

import android.content.Intent;
import android.view.View;

class OpenMessagesListener implements View.OnClickListener {
    final Container container;
    private final Intent intent;

    OpenMessagesListener(Container container, Intent intent) {
        this.container = container;
        this.intent = intent;
    }
    @Override
    public void onClick(View view) {
        container.switchTab("Messages", new OpenMessagesRunnable(this, intent));

    }
}
