/*
 * Handles the accept button of an incoming-call prompt. It clears the notification with id 2 and
 * switches to the Home tab, passing an AcceptCallRunnable. It then starts ShuvService with Accept
 * set and drops the container's dialog reference.
 */
package com.torledex.shuv;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

class AcceptCallClickListener implements View.OnClickListener {
	
	final Container container;

	AcceptCallClickListener(Container container) {
		this.container = container;
	}

	public void onClick(View v) {
		((NotificationManager) container.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(2);
		
		container.switchTab("Home", new AcceptCallRunnable(this));

		Intent intent = new Intent(container, ShuvService.class);
		intent.putExtra("Accept", true);
		container.startService(intent);
		container.dialog = null;
	}
}
