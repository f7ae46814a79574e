/*
 * Replaces the message list adapter with a fresh one from buildAdapter, without restoring the
 * scroll position.
 */
package com.torledex.shuv;

import android.view.View;

class RefreshAdapterClickListener implements View.OnClickListener {

	final ChatReceiver receiver;

	RefreshAdapterClickListener(ChatReceiver parent) {
		receiver = parent;
	}

	@Override
	public void onClick(View v) {
		receiver.fragment.messageList.setAdapter(receiver.fragment.buildAdapter());
	}

}
