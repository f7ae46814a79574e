/*
 * Starts a call to a contact by sending ShuvService an intent with the Call flag set and the
 * contact's number in the No extra.
 */
package com.torledex.shuv;

import android.content.Intent;
import android.view.View;

class CallContactClickListener implements View.OnClickListener {
	
	final ContactsFragment fragment;
	private final Contact contact;
	
	CallContactClickListener(ContactsFragment frag, Contact c) {
		fragment = frag;
		contact = c;
	}
	
	@Override
	public void onClick(View arg0) {
		Intent callIntent = new Intent(fragment.getActivity(), ShuvService.class);
		callIntent.putExtra("Call", true);
		callIntent.putExtra("No", contact.number);
		fragment.getActivity().startService(callIntent);
	}
}
