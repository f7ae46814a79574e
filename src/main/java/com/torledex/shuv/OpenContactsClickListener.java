/*
 * Switches the container to its Contacts tab, passing a ShowContactsRunnable that opens the
 * new-number dialog for this conversation's number.
 */
package com.torledex.shuv;

import android.view.View;

class OpenContactsClickListener implements View.OnClickListener {

	final ConversationFragment fragment;

	OpenContactsClickListener(ConversationFragment parent) {
		fragment = parent;
	}

	@Override
	public void onClick(View v) {
		((Container) fragment.getActivity()).switchTab("Contacts", new ShowContactsRunnable(this));
	}

}
