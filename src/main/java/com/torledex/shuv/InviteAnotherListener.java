/*
 * Restarts the phone-contact picker with request code 3 when the user agrees to invite another
 * contact; ChatFragment.onActivityResult reads the chosen number and opens the SMS composer.
 */
package com.torledex.shuv;

import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;

class InviteAnotherListener implements View.OnClickListener {
    final ChatFragment fragment;

    InviteAnotherListener(ChatFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        Intent pickContactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        fragment.startActivityForResult(pickContactIntent, 3);
    }
}
