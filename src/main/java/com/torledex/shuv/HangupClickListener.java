/*
 * Forwards a click to the chat fragment's hangup method.
 */
package com.torledex.shuv;

import android.view.View;

class HangupClickListener implements View.OnClickListener {
	
	final ChatFragment fragment;

	HangupClickListener(ChatFragment chatFragment) {
		fragment = chatFragment;
	}

	@Override
	public void onClick(View v) {
		fragment.hangup();
	}
}
