package com.torledex.shuv;

import android.view.View;

class OpenMessagesListener2 implements View.OnClickListener {
	final ContactsFragment fragment;
	private final Contact contact;

	OpenMessagesListener2(ContactsFragment fragment, Contact contact) {
		this.fragment = fragment;
		this.contact = contact;
	}

	@Override
	public void onClick(View view) {
		((Container) fragment.getActivity()).switchTab("Messages", new OpenMessagesRunnable2(this, contact));
	}
}
