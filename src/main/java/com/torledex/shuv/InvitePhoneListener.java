/*
 * Opens the phone-contact picker for the text invite option with request code 3, the code
 * ChatFragment.onActivityResult answers by prefilling an SMS invite.
 */
package com.torledex.shuv;

import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;

class InvitePhoneListener implements View.OnClickListener {
    final ChatFragment fragment;

    InvitePhoneListener(ChatFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        Intent pickContactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        fragment.startActivityForResult(pickContactIntent, 3);
    }
}
