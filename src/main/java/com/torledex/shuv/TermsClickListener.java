/*
 * Shows the bundled terms-of-service page in a WebFragment child over the chat fragment.
 */
package com.torledex.shuv;

import android.view.View;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

class TermsClickListener implements View.OnClickListener {
	
	final ChatFragment fragment;

	TermsClickListener(ChatFragment chatFragment) {
		fragment = chatFragment;
	}

	@Override
	public void onClick(View v) {
		FragmentTransaction ft = fragment.getChildFragmentManager().beginTransaction();		
		WebFragment childFragment = 
				(WebFragment)Fragment.instantiate(fragment.getActivity(),
				WebFragment.class.getName());
		childFragment.setTitle(fragment.getString(R.string.terms_of_service));
		childFragment.setUrl("file:///android_asset/tos.html");
		// Added with tag "child" into childContainer and put on the back stack, as the
		// blocked-list screen is, so Back removes it.
		ft.add(R.id.childContainer, childFragment, "child");				
		ft.addToBackStack(null);
		ft.commit();
	}
}
