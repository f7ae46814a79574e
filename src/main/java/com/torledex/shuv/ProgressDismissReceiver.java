/*
 * Closes its ShuvProgressDialog when a status broadcast has Type IncomingCall or IncomingImage;
 * other types leave the dialog open until its own code dismisses it.
 */
package com.torledex.shuv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ProgressDismissReceiver extends BroadcastReceiver {
	
	final ShuvProgressDialog progressDialog;
	
	ProgressDismissReceiver(ShuvProgressDialog dialog) {
		this.progressDialog = dialog;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String type = intent.getStringExtra("Type");
		if(type.equals("IncomingCall") || type.equals("IncomingImage"))
			progressDialog.dismiss();
	}
}
