/*
 * Close button handler that calls WebFragment.onCompleted, which pops the parent fragment's child
 * back stack.
 */
package com.torledex.shuv;

import android.view.View;

class WebCloseListener implements View.OnClickListener {
	final WebFragment webFragment;

	WebCloseListener(WebFragment webFragment) {
		this.webFragment = webFragment;
	}

	@Override
	public void onClick(View view) {
		webFragment.onCompleted();
	}
}
