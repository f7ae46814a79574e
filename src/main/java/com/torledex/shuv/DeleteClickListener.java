/*
 * Asks the user to confirm deleting the fragment's pendingItem in a non-cancelable dialog naming
 * its title, with No going to CancelDeleteListener and Yes to ConfirmDeleteListener.
 */
package com.torledex.shuv;

import android.view.View;

class DeleteClickListener implements View.OnClickListener {
	
	final UserData fragment;

	DeleteClickListener(UserData fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		try {
			// pendingItem must already be set when this runs; a null item or a missing title ends
			// in the unchecked exception below.
			new ShuvAlertDialog(fragment.getActivity())
				.setMessage(String.format(fragment.getString(R.string.shuv_delete_confirm), fragment.pendingItem.getString("title")))
				.setCancelableOption(false)
	    		.setFirstButton(fragment.getString(R.string.no), new CancelDeleteListener(this))
	    		.setSecondButton(fragment.getString(R.string.yes), new ConfirmDeleteListener(this))
	    		.show();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

}
