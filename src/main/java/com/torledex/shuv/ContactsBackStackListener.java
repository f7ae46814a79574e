/*
 * Shows the contacts fragment's default content only while its child back stack is empty and hides
 * it while a child fragment is stacked on top. The chosen visibility is also stored in
 * defaultVisibility.
 */
package com.torledex.shuv;

import android.support.v4.app.FragmentManager;
import android.view.View;

class ContactsBackStackListener implements FragmentManager.OnBackStackChangedListener {

	final ContactsFragment fragment;

	ContactsBackStackListener(ContactsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onBackStackChanged() {
		if (fragment.getChildFragmentManager().getBackStackEntryCount() == 0) {
			fragment.defaultContentLayout.setVisibility(View.VISIBLE);
			fragment.defaultVisibility = View.VISIBLE;
		} else {
			// INVISIBLE rather than GONE keeps the default layout's space while a child fragment
			// covers it.
			fragment.defaultContentLayout.setVisibility(View.INVISIBLE);
			fragment.defaultVisibility = View.INVISIBLE;
		}
	}

}
