package com.torledex.shuv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Reacts to app broadcasts according to their "Type" extra. Incoming calls and images stop preview
 * playback, and a subscription state change rebuilds the list adapter so subscription-dependent
 * rows redraw. Every broadcast then hides the soft keyboard if a view has focus.
 */
class EventReceiver extends BroadcastReceiver {
	
	final UserData fragment;

	EventReceiver(UserData fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String type = intent.getStringExtra("Type");
		if (type.equals("IncomingCall") || type.equals("IncomingImage")) {
			fragment.stopPlayback();
		} else if (type.equals("SubscriptionState")) {
			fragment.list.setAdapter(fragment.buildAdapter());
		}
		// Any other Type still reaches this step, so the keyboard is hidden for every broadcast
		// received.
		View v = fragment.getActivity().getWindow().getCurrentFocus();
		if (v != null) {
		    ((InputMethodManager) fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}

}
