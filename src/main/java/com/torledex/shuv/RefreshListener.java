package com.torledex.shuv;

import android.view.View;

// Main UI thread
class RefreshListener implements View.OnClickListener {
    RefreshListener(ContactPickerFragment fragment) {
        this.fragment = fragment;
    }

    final ContactPickerFragment fragment;
    /**
     * Starts the email-then-phone import chain again.
     */
    public void onClick(View v){fragment.loadEmailContacts();}
}
