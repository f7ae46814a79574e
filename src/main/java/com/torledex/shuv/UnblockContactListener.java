/*
 * Click handler that passes its contact to ContactsFragment.processContact with the flag false.
 * DeleteBlockedContactListener passes true.
 */
package com.torledex.shuv;

import android.view.View;

class UnblockContactListener implements View.OnClickListener {
	final ContactsFragment fragment;
	private final Contact contact;

	UnblockContactListener(ContactsFragment fragment, Contact contact) {
		this.fragment = fragment;
		this.contact = contact;
	}

	@Override
	public void onClick(View view) {
		fragment.processContact(contact, false);
	}
}
