/*
 * Close-button handler for the invalid-credentials alert raised by a Status broadcast; it switches
 * to the Home tab with a ShuvStatusFailedRunnable.
 */
package com.torledex.shuv;

import android.view.View;

class ShuvStatusFailedClickListener implements View.OnClickListener {
	
	final ShuvStatusReceiver receiver;

	ShuvStatusFailedClickListener(ShuvStatusReceiver receiver) {
		this.receiver = receiver;
	}

	public void onClick(View v) {
		receiver.container.switchTab("Home", new ShuvStatusFailedRunnable(this));
	}
}
