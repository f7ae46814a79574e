/*
 * Handles a tap on a cover. In picker mode it hands the item back through the fragment's callback;
 * otherwise it opens that item's options.
 */
package com.torledex.shuv;

import android.view.View;

import org.json.JSONObject;

class CoverClickListener implements View.OnClickListener {
	
	final ShuvAdapter adapter;
	private final JSONObject item;

	CoverClickListener(ShuvAdapter adapter, JSONObject item) {
		this.adapter = adapter;
		this.item = item;
	}

	@Override
	public void onClick(View v) {
		if (adapter.fragment.pickerMode) {
			boolean checkToast = false;
			try {
				checkToast = (item.getInt("licensed") == 1);
			} catch (Exception e) {
				// A missing or non-integer "licensed" value fails here as an unchecked exception.
				throw new RuntimeException(e);
			}
			// Unlicensed items pass straight through; an item with licensed == 1 passes only when
			// checkSubscription(false) returns true.
			if (!checkToast || ((Container) adapter.fragment.getActivity()).checkSubscription(false)) {
				adapter.fragment.callback.onResult(item);
			}
		} else {
			adapter.fragment.showItemOptions(item);
		}
	}

}
