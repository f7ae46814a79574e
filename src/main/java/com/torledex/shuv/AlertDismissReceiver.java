/*
 * Closes its ShuvAlertDialog when a status broadcast has Type IncomingCall or IncomingImage; any
 * other Type is ignored. The dialog registers this receiver in onCreate and unregisters it in
 * dismiss.
 */
package com.torledex.shuv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class AlertDismissReceiver extends BroadcastReceiver {
	
	final ShuvAlertDialog dialog;
	
	AlertDismissReceiver(ShuvAlertDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String type = intent.getStringExtra("Type");
		if(type.equals("IncomingCall") || type.equals("IncomingImage"))
			dialog.dismiss();
	}
}
