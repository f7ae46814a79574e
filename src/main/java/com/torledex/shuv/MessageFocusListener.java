/*
 * Moves the cursor to the end of the message field whenever it gains focus, e.g. to index 5 for
 * hello.
 */
package com.torledex.shuv;

import android.view.View;

class MessageFocusListener implements View.OnFocusChangeListener {
    final ChatFragment fragment;

    MessageFocusListener(ChatFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            fragment.messageField.setSelection(fragment.messageField.getText().length());
        }
    }
}
