/*
 * Listens for the notice broadcasts that RecordFragment registers for. On an IncomingCall or
 * IncomingImage notice it stops any active playback or recording and hides the soft keyboard so
 * the fragment gives way to the incoming event.
 */
package com.torledex.shuv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

class IncomingEventReceiver extends BroadcastReceiver {

	final RecordFragment fragment;
	
	IncomingEventReceiver(RecordFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Each broadcast on this action must carry a "Type" extra; without one, type is null and
		// the equals call below throws.
		String type = intent.getStringExtra("Type");
		if (type.equals("IncomingCall") || type.equals("IncomingImage")) {
			if (fragment.state == RecordFragment.PLAYING || fragment.state == RecordFragment.RECORDING) {
				// Playback stops at once, but a recording only gets a stop request, which the
				// record thread acts on.
				fragment.togglePlayback();
			}
			// hide the keyboard
			View view = fragment.getActivity().getWindow().getCurrentFocus();
			if (view != null) {
				InputMethodManager imm = (InputMethodManager)fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}
	}

}
