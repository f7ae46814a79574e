/*
 * A click pops the back stack of the parent fragment's child fragment manager.
 */
package com.torledex.shuv;

import android.view.View;

class PopBackListener implements View.OnClickListener
{
	PopBackListener(ContactsFragment fragment)
	{
		super();
		this.fragment = fragment;
	}
	final ContactsFragment fragment;
	public void onClick(View v)
	{
		fragment.getParentFragment().getChildFragmentManager().popBackStack();
	}
}
