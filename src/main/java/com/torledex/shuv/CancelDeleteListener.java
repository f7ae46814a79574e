/*
 * Handles the No button of the delete confirmation by clearing the fragment's pendingItem, so no
 * deletion runs.
 */
package com.torledex.shuv;

import android.view.View;

class CancelDeleteListener implements View.OnClickListener {
	
	final DeleteClickListener parent;

	CancelDeleteListener(DeleteClickListener parent) {
		this.parent = parent;
	}

	@Override
	public void onClick(View v) {
		parent.fragment.pendingItem = null;
	}

}
