/*
 * Opens a ContactsFragment in the child container as a multi-select contact picker for sharing the
 * pending item. The current fragment is set as the picker's listener.
 */
package com.torledex.shuv;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

class ShareClickListener implements View.OnClickListener {
	
	final UserData fragment;

	ShareClickListener(UserData fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		try {
			FragmentTransaction fragmentTransaction = fragment.getChildFragmentManager().beginTransaction();
			ContactsFragment newFragment = (ContactsFragment) Fragment.instantiate(fragment.getActivity(), ContactsFragment.class.getName());
	        newFragment.setPickerMode(true);
	        newFragment.setMultiSelect(true);
	        newFragment.setListener(fragment);
	        // There are four picker labels: an empty one, the item's title, its artist, and a
	        // formatted line built from the title. A missing title or artist throws, and the
	        // exception is rethrown as unchecked.
	        newFragment.setPickerLabels(new String[] { "", fragment.pendingItem.getString("title"), fragment.pendingItem.getString("artist"), String.format(fragment.getString(R.string.contact_picker_title4), fragment.pendingItem.getString("title")) });
			fragmentTransaction.replace(R.id.childContainer, newFragment, "child");
			// Adding the transaction to the back stack lets Back pop the picker and restore the
			// previous child.
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

}
