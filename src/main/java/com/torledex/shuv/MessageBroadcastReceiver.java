/*
 * Reacts to service notices for the messages screen: newly downloaded messages trigger a full
 * reload of the badge and list, and an incoming call or image hides the soft keyboard.
 */
package com.torledex.shuv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

class MessageBroadcastReceiver extends BroadcastReceiver {
	
	final MessagesFragment fragment;
	
	MessageBroadcastReceiver(MessagesFragment fragment) {
		this.fragment = fragment;
	}	
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String type = intent.getStringExtra("Type");
		if (type.equals("DownloadedNewMessages")) {
			fragment.reloadMessages();

		} else if (type.equals("IncomingCall") || type.equals("IncomingImage")) {
			// hide the keyboard on an incoming call or image
			View currentFocus = fragment.getActivity().getWindow().getCurrentFocus();
			// With no focused view there is no window token to hide the keyboard from, so nothing
			// is done.
			if (currentFocus != null) {
				InputMethodManager imm = (InputMethodManager)fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
			}

		}
	}
}
