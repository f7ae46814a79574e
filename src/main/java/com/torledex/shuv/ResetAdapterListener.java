/*
 * A click replaces the fragment's contact list adapter with a fresh one from buildContactAdapter.
 */
package com.torledex.shuv;

import android.view.View;

class ResetAdapterListener implements View.OnClickListener {
    ResetAdapterListener(CallEventReceiver callEventReceiver) {
        this.receiver = callEventReceiver;
    }

    final CallEventReceiver receiver;

    public void onClick(View v) {
        receiver.fragment.contactList.setAdapter(receiver.fragment.buildContactAdapter());
    }}
