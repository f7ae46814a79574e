/*
 * Opens the edit dialog for one contact. The dialog is kept on the fragment and reports its
 * dismissal back to it. It is not cancelable, so back presses and outside touches do not close it.
 */
package com.torledex.shuv;

import android.view.View;

class EditContactClickListener implements View.OnClickListener {
	
	final ContactsFragment fragment;
	private final Contact contact;
	
	EditContactClickListener(ContactsFragment frag, Contact c) {
		fragment = frag;
		contact = c;
	}

	@Override
	public void onClick(View arg0) {
		fragment.profilePictureMode = false;
		fragment.dialog = new ContactEditDialog(fragment);
		fragment.dialog.contact = contact;
		fragment.dialog.setOnDismissListener(fragment);
		fragment.dialog.setCancelable(false);
		fragment.dialog.show();
	}
}
