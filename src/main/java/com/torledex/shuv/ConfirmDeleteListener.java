package com.torledex.shuv;

import android.view.View;

/**
 * Shows a progress dialog, then runs the delete in the background.
 */
class ConfirmDeleteListener implements View.OnClickListener {
	
	final DeleteClickListener adapter;

	ConfirmDeleteListener(DeleteClickListener adapter) {
		this.adapter = adapter;
	}

	@Override
	public void onClick(View v) {
		ShuvProgressDialog progressDialog = new ShuvProgressDialog(adapter.fragment.getActivity());
		progressDialog.setMessage(adapter.fragment.getString(R.string.please_wait));
		progressDialog.show();
		new DeleteShuvTask(this, progressDialog).execute();
	}

}
