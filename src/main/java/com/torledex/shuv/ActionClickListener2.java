package com.torledex.shuv;

import android.view.View;

/**
 * Ends the current call through the fragment when clicked.
 */
class ActionClickListener2 implements View.OnClickListener {
	
	final ChatFragment fragment;

	ActionClickListener2(ChatFragment chatFragment) {
		fragment = chatFragment;
	}

	@Override
	public void onClick(View v) {
		fragment.hangup();
	}
}
