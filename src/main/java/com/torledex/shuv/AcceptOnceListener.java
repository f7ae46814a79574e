/*
 * Click handler for a shuv row's accept-once button that passes the row's shuv id and parsed
 * assignment id to the fragment.
 */
package com.torledex.shuv;

import android.view.View;

/**
 * Accepts the shuv for this time only.
 */
class AcceptOnceListener implements View.OnClickListener {

	final ShuvManagerFragment fragment;
	private final ShuvItem item;

	AcceptOnceListener(ShuvManagerFragment fragment, ShuvItem item) {
		this.fragment = fragment;
		this.item = item;
	}

	@Override
	public void onClick(View v) {
		fragment.sendAcceptance(item.shuvId, Integer.parseInt(item.id), "once");
	}
}
