/*
 * Keeps the message list's default content in step with the child back stack, and reloads messages
 * once the last child is popped.
 */
package com.torledex.shuv;

import android.view.View;

class ChildBackStackListener implements android.support.v4.app.FragmentManager.OnBackStackChangedListener {
	
	final MessagesFragment fragment;
	
	ChildBackStackListener(MessagesFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onBackStackChanged() {
		
		if (fragment.getChildFragmentManager().getBackStackEntryCount() == 0) {
			fragment.defaultContent.setVisibility(View.VISIBLE);
			// Stored so that onCreateView restores this visibility after the view is rebuilt.
			fragment.defaultContentVisibility = View.VISIBLE;
			
			fragment.reloadMessages();
			
		} else {
			fragment.defaultContent.setVisibility(View.INVISIBLE);
			fragment.defaultContentVisibility = View.INVISIBLE;
		}
	}
}
