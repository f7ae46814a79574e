/*
 * Sends the row's shuv id and parsed assignment id to the fragment in ignore mode, which
 * AcceptTask turns into a RangTones delete.
 */
package com.torledex.shuv;

import android.view.View;

/**
 * Refuses an accepted shuv.
 */
class IgnoreClickListener implements View.OnClickListener {

	final ShuvManagerFragment fragment;
	private final ShuvItem item;

	IgnoreClickListener(ShuvManagerFragment fragment, ShuvItem item) {
		this.fragment = fragment;
		this.item = item;
	}

	@Override
	public void onClick(View v) {
		fragment.sendAcceptance(item.shuvId, Integer.parseInt(item.id), "ignore");
	}
}
