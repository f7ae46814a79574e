/*
 * Asks the user to confirm blocking one contact, in a prompt that is made non-cancelable.
 * Answering No does nothing more. Yes passes this listener and the contact to
 * BlockContactConfirmListener.
 */
package com.torledex.shuv;

import android.view.View;

class BlockContactClickListener implements View.OnClickListener {
	
	final ContactsFragment fragment;
	private final Contact contact;
	
	BlockContactClickListener(ContactsFragment frag, Contact c) {
		fragment = frag;
		contact = c;
	}

	@Override
	public void onClick(View arg0) {
		new ShuvAlertDialog(fragment.getActivity())
			.setMessage(fragment.getActivity().getString(R.string.block_prompt))
			.setCancelableOption(false)
			.setFirstButton(fragment.getActivity().getString(R.string.no), null)
			.setSecondButton(fragment.getActivity().getString(R.string.yes), new BlockContactConfirmListener(this, contact))
			.show();
	}
}
