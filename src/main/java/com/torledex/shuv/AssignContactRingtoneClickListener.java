/*
 * Opens a picker for the ringtone to assign to one contact. The contact is stored on the fragment
 * as selectedContact, and a UserData child is stacked in picker mode with the fragment as its
 * callback. The callback can then pair the pick with that contact.
 */
package com.torledex.shuv;

import android.view.View;

import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;

class AssignContactRingtoneClickListener implements View.OnClickListener {
	
	final ContactsFragment fragment;
	private final Contact contact;
	
	AssignContactRingtoneClickListener(ContactsFragment frag, Contact c) {
		fragment = frag;
		contact = c;
	}
    
	@Override
	public void onClick(View arg0) {
		fragment.profilePictureMode = false;
		fragment.selectedContact = contact;
		FragmentTransaction ft = fragment.getChildFragmentManager().beginTransaction();
		UserData frag = (UserData) Fragment.instantiate(fragment.getActivity(), UserData.class.getName());
		frag.setPickerMode(true);
		frag.setCallback(fragment);
		frag.setPageTitle(String.format(fragment.getString(R.string.assign_ringtone_to), contact.firstName + " " + contact.lastName));
		ft.add(R.id.childContainer, frag, "child");
		// Pressing back pops the picker and shows the contact list again.
		ft.addToBackStack(null);
		ft.commit();
	}

}
