/*
 * Close-button handler for the invalid-credentials alert raised by a FailedRegistration broadcast;
 * it switches to Home with a ShuvStatusHomeRunnable.
 */
package com.torledex.shuv;

import android.view.View;

class ShuvStatusHomeClickListener implements View.OnClickListener {
	
	final ShuvStatusReceiver receiver;

	ShuvStatusHomeClickListener(ShuvStatusReceiver receiver) {
		this.receiver = receiver;
	}

	public void onClick(View v) {
		receiver.container.switchTab("Home", new ShuvStatusHomeRunnable(this));
	}
}
