package com.torledex.shuv;

import android.view.View;

/**
 * Accepts the shuv and keeps it for every call from its sender.
 */
class AcceptAlwaysListener implements View.OnClickListener {

	final ShuvManagerFragment fragment;
	private final ShuvItem item;

	AcceptAlwaysListener(ShuvManagerFragment fragment, ShuvItem item) {
		this.fragment = fragment;
		this.item = item;
	}

	@Override
	public void onClick(View v) {
		// item.id must be a decimal integer string, or parseInt throws NumberFormatException on
		// click.
		fragment.sendAcceptance(item.shuvId, Integer.parseInt(item.id), "always");
	}
}
