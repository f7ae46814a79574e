/*
 * Debounces search input: each edit cancels any pending refresh and schedules a new one 500 ms
 * later, so typing "abc" quickly refreshes only once.
 */
package com.torledex.shuv;

import android.text.Editable;
import android.text.TextWatcher;

class SearchTextWatcher implements TextWatcher {
	
	final MessagesFragment fragment;
	
	SearchTextWatcher(MessagesFragment fragment) {
		this.fragment = fragment;
	}	
	
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}


	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	public void afterTextChanged(Editable s) {
		fragment.handler.removeCallbacks(fragment.refreshRunnable);
		// Skipped only when both the field and the last search are empty; clearing "a" still
		// refreshes once to show all threads.
		if (fragment.searchField.getText().length() > 0 || (fragment.lastSearchText != null && fragment.lastSearchText.length() > 0)) {
			fragment.lastSearchText = fragment.searchField.getText().toString();
			fragment.handler.postDelayed(fragment.refreshRunnable, 500);
		}
	}
}
