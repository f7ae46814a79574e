/*
 * Closes an action sheet when a service notice reports an incoming call or image, and ignores
 * other notice types.
 */
package com.torledex.shuv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class DismissOnCallReceiver extends BroadcastReceiver {
	
	final IconActionSheetDialog dialog;
	
	DismissOnCallReceiver(IconActionSheetDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String type = intent.getStringExtra("Type");
		if (type.equals("IncomingCall") || type.equals("IncomingImage")) {
			dialog.dismiss();
		}
	}	
}
