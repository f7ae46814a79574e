package com.torledex.shuv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Reacts to the service's broadcasts keyed by the "Type" extra: incoming calls and images stop the
 * preview, refreshed assignments rebuild the list.
 */
class StateReceiver extends BroadcastReceiver {

	final ShuvManagerFragment fragment;

	/**
	 * Keeps the fragment so each broadcast reaches the same instance.
	 */
	StateReceiver(ShuvManagerFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String type = intent.getStringExtra("Type");
		// Any Type other than these three falls through with no action.
		if (type.equals("IncomingCall") || type.equals("IncomingImage")) {
			fragment.stopPreview();
		} else if (type.equals("RefreshedAssignments")) {
			fragment.refresh();
		}
	}

}
