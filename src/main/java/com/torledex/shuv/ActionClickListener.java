/*
 * Click handler that asks the container to restore a previous purchase; it keeps no state of its
 * own.
 */
package com.torledex.shuv;

import android.view.View;

class ActionClickListener implements View.OnClickListener {
    final Container container;

    ActionClickListener(Container container) {
        this.container = container;
    }

    @Override
    public void onClick(View view) {
        container.restorePurchase();
    }
}
