package com.torledex.shuv;

import android.view.View;

/**
 * Cancelling a delete only clears the pending item.
 */
class CancelDeleteListener implements View.OnClickListener {
	
	final DeleteClickListener adapter;

	CancelDeleteListener(DeleteClickListener adapter) {
		this.adapter = adapter;
	}

	@Override
	public void onClick(View v) {
		adapter.fragment.pendingItem = null;
	}

}
