package com.torledex.shuv;

import android.view.View;

class PopBackListener implements View.OnClickListener
{
	PopBackListener(ContactPickerFragment fragment)
	{
		super();
		this.fragment = fragment;
	}
	final ContactPickerFragment fragment;
	public void onClick(View v)
	{
		// Goes back one entry in the parent's child fragment stack.
		fragment.getParentFragment().getChildFragmentManager().b();
	}
}
