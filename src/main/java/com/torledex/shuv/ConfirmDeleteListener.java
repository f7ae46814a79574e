/*
 * Handles the Yes button of the delete confirmation by showing a please-wait progress dialog and
 * starting DeleteShuvTask, which dismisses that dialog when it finishes.
 */
package com.torledex.shuv;

import android.view.View;

class ConfirmDeleteListener implements View.OnClickListener {
	
	final DeleteClickListener parent;

	ConfirmDeleteListener(DeleteClickListener parent) {
		this.parent = parent;
	}

	@Override
	public void onClick(View v) {
		ShuvProgressDialog progressDialog = new ShuvProgressDialog(parent.fragment.getActivity());
		progressDialog.setMessage(parent.fragment.getString(R.string.please_wait));
		progressDialog.show();
		new DeleteShuvTask(this, progressDialog).execute();
	}

}
