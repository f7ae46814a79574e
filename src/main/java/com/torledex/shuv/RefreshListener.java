/*
 * A click just calls the fragment's loadEmailContacts.
 */
package com.torledex.shuv;

import android.view.View;

// Main UI thread
class RefreshListener implements View.OnClickListener {
    RefreshListener(ContactsFragment fragment) {
        this.fragment = fragment;
    }

    final ContactsFragment fragment;
    public void onClick(View v){fragment.loadEmailContacts();}
}
