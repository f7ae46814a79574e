/*
 * Closes the tutorial when a SHUV_SERV_NOT broadcast carries a Type extra of IncomingCall or
 * IncomingImage; other types are ignored.
 */
package com.torledex.shuv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class TutorialReceiver extends BroadcastReceiver {
	final TutorialDialog tutorial;

	TutorialReceiver(TutorialDialog tutorial) {
		this.tutorial = tutorial;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String type = intent.getStringExtra("Type");

		if (type.equals("IncomingCall") || type.equals("IncomingImage")) {
			tutorial.dismiss();
		}
	}
}
