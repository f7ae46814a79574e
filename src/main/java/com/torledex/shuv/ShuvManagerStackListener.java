package com.torledex.shuv;

import android.view.View;

/**
 * Toggles defaultContent as the child fragment stack of ShuvManagerFragment changes, and remembers
 * the state for the next view creation.
 */
class ShuvManagerStackListener implements android.support.v4.app.FragmentManager.OnBackStackChangedListener {
	final ShuvManagerFragment fr;

	ShuvManagerStackListener(final ShuvManagerFragment f) {
		this.fr = f;
	}

	@Override
	public void onBackStackChanged() {
		// An empty stack means no child covers the content.
		if (fr.getChildFragmentManager().getBackStackEntryCount() == 0) {
			fr.defaultContent.setVisibility(View.VISIBLE);
			fr.contentVisibility = View.VISIBLE;
		} else {
			// INVISIBLE rather than GONE, so the content keeps its layout space under the child
			// fragment.
			fr.defaultContent.setVisibility(View.INVISIBLE);
			fr.contentVisibility = View.INVISIBLE;
		}
	}
}
