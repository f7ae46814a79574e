/*
 * Opens a new TutorialDialog over the fragment's activity on each click.
 */
package com.torledex.shuv;

import android.view.View;

class ShowDialogClickListener implements View.OnClickListener {

	final ChatFragment fragment;
	
	ShowDialogClickListener(ChatFragment chatFragment) {
		fragment = chatFragment;
	}

	@Override
	public void onClick(View v) {
		new TutorialDialog(fragment.getActivity()).show();
	}
}
