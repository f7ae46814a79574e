/*
 * Runs once the block is confirmed. It shows a wait dialog and starts ContactsBlockTask, which
 * dismisses that dialog when the server reply arrives and reaches the fragment through parent.
 */
package com.torledex.shuv;

import android.view.View;

class BlockContactConfirmListener implements View.OnClickListener {
	
	final BlockContactClickListener parent;
	private final Contact contact;
	BlockContactConfirmListener(BlockContactClickListener p, Contact c) {
		parent = p;
		contact = c;
	}

	@Override
	public void onClick(View v) {
		ShuvProgressDialog progress = new ShuvProgressDialog(parent.fragment.getActivity());
		progress.setMessage(parent.fragment.getString(R.string.please_wait));
		progress.show();
		new ContactsBlockTask(this, contact, progress).execute();
	}
}
