/*
 * Removes one recipient by sending its number with action "0" through the fragment's
 * sendAssignment, which runs AssignTask.
 */
package com.torledex.shuv;

import android.view.View;

class RemoveClickListener implements android.view.View.OnClickListener {
	final ShuvDetailsFragment fragment;
	private final ContactItem recipient;

	RemoveClickListener(final ShuvDetailsFragment fragment, final ContactItem recipient) {
		this.fragment = fragment;
		this.recipient = recipient;
	}
	
    @Override
    public void onClick(View v) {
    	fragment.sendAssignment(recipient.number, "0");
    }
}
