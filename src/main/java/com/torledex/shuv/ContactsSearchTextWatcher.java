/*
 * Debounces the contact search. Each edit cancels any pending refreshRunnable. When the field has
 * text or the previous text was non-empty, the text is saved in cachedText and a refresh is
 * scheduled 500 ms later. Clearing a field that was already empty schedules nothing.
 */
package com.torledex.shuv;

import android.text.Editable;
import android.text.TextWatcher;

class ContactsSearchTextWatcher implements TextWatcher {
	
	final ContactsFragment fragment;
	
	ContactsSearchTextWatcher(ContactsFragment frag) {
		fragment = frag;
	}
	
	@Override
	public void afterTextChanged(Editable arg0) {
		fragment.handler.removeCallbacks(fragment.refreshRunnable);
		if (fragment.searchField.getText().length() > 0 || (fragment.cachedText != null && fragment.cachedText.length() > 0)) {
			fragment.cachedText = fragment.searchField.getText().toString();
			fragment.handler.postDelayed(fragment.refreshRunnable, 500);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
			int arg3) {
		
	}

	@Override
	public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
		
	}
}
