/*
 * On click, shows a wait dialog and starts LogoutTask, which reaches the fragment through this
 * listener and dismisses the dialog when the request ends.
 */
package com.torledex.shuv;

import android.view.View;

class LogoutClickListener implements android.view.View.OnClickListener {
	
	final ChatFragment fragment;

	LogoutClickListener(ChatFragment chatFragment) {
		fragment = chatFragment;
	}

	@Override
	public void onClick(View v) {
		ShuvProgressDialog progressDialog = new ShuvProgressDialog(fragment.getActivity());
		progressDialog.setMessage(fragment.getString(R.string.please_wait));
		progressDialog.show();
		
		new LogoutTask(this, progressDialog).execute();
	}
}
