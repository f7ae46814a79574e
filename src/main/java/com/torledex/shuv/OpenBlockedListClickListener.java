/*
 * Opens the contacts screen in blocked mode as a child fragment on top of the chat fragment.
 */
package com.torledex.shuv;

import android.view.View;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

class OpenBlockedListClickListener implements View.OnClickListener {
	
	final ChatFragment fragment;

	OpenBlockedListClickListener(ChatFragment chatFragment) {
		fragment = chatFragment;
	}

	@Override
	public void onClick(View v) {
		FragmentTransaction ft = fragment.getChildFragmentManager().beginTransaction();		
		ContactsFragment childFragment = 
				(ContactsFragment)Fragment.instantiate(fragment.getActivity(),
				ContactsFragment.class.getName());
		childFragment.setBlockedMode(true);
		// Added rather than replaced into childContainer with tag "child" and put on the back
		// stack, so Back removes it again.
		ft.add(R.id.childContainer, childFragment, "child");				
		ft.addToBackStack(null);
		ft.commit();
	}
}
