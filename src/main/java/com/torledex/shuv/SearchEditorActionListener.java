package com.torledex.shuv;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/**
 * Pressing Done on the search field posts searchRunnable and consumes the action; any other action
 * is passed on.
 */
class SearchEditorActionListener implements TextView.OnEditorActionListener {
	
	final UserData fragment;

	SearchEditorActionListener(UserData fragment) {
		this.fragment = fragment;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		// The action id is masked because it may carry IME option flags.
		if ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE) {
			fragment.handler.post(fragment.searchRunnable);
			handled = true;
		}
		return handled;
	}

}
