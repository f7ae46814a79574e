/*
 * The subscribe button calls restorePurchase on the hosting activity, which must be a Container or
 * the cast fails.
 */
package com.torledex.shuv;

import android.view.View;

class SubscribeClickListener implements View.OnClickListener {
	
	final ShuvAdapter adapter;

	SubscribeClickListener(ShuvAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void onClick(View v) {
		((Container) adapter.fragment.getActivity()).restorePurchase();
	}

}
