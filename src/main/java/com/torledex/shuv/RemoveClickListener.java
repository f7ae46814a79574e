package com.torledex.shuv;

import android.view.View;

/**
 * Removes one recipient by sending its number with action "0".
 */
class RemoveClickListener implements android.view.View.OnClickListener {
	final ShuvDetailsFragment fr;
	private final ContactItem couponItem;

	RemoveClickListener(final ShuvDetailsFragment f, final ContactItem i) {
		this.fr = f;
		this.couponItem = i;
	}
	
    @Override
    public void onClick(View v) {
    	fr.sendAssignment(couponItem.number, "0");
    }
}
