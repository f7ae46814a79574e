/*
 * Switches to the Contacts tab, then uses OpenNumberDialogRunnable to open that tab's dialog for
 * this conversation's number.
 */
package com.torledex.shuv;

import android.view.View;

class ContactsClickListener implements View.OnClickListener {
    final ConversationFragment chatFragment;

    ContactsClickListener(ConversationFragment fragment) {
        chatFragment = fragment;
    }

    @Override
    public void onClick(View clickedView) {
        ((Container) chatFragment.getActivity()).switchTab("Contacts", new OpenNumberDialogRunnable(this));
    }
}
