/*
 * Click handler that switches the Container activity to its Messages tab. It passes along an
 * OpenContactThreadRunnable that opens the clicked contact's thread there.
 */
package com.torledex.shuv;

import android.view.View;

class OpenContactMessagesListener implements View.OnClickListener {
	final ContactsFragment fragment;
	private final Contact contact;

	OpenContactMessagesListener(ContactsFragment fragment, Contact contact) {
		this.fragment = fragment;
		this.contact = contact;
	}

	@Override
	public void onClick(View view) {
		((Container) fragment.getActivity()).switchTab("Messages", new OpenContactThreadRunnable(this, contact));
	}
}
