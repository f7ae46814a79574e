/*
 * Rejects an incoming call from its prompt. It cancels the notification with id 2, starts
 * ShuvService with the Reject extra set and clears container.dialog. Unlike accepting, it leaves
 * the current tab unchanged.
 */
package com.torledex.shuv;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

class RejectCallClickListener implements View.OnClickListener {
	
	final Container container;

	RejectCallClickListener(Container container) {
		this.container = container;
	}

	public void onClick(View v) {
		((NotificationManager) container.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(2);
		
		Intent intent = new Intent(container, ShuvService.class);
		intent.putExtra("Reject", true);
		container.startService(intent);
		container.dialog = null;
	}
}
