package com.torledex.shuv;

import android.database.Cursor;
import android.provider.ContactsContract;

import org.json.JSONStringer;

// Main UI thread
class ContactsCursorListener implements a.a.a.b.f<Cursor> {
    ContactsCursorListener(ContactPickerFragment fragment) {
        this.fragment = fragment;
    }
    final ContactPickerFragment fragment;

    /**
     * Unregisters first so a later reload does not deliver a second time.
     */
    public void a(a.a.a.b.d<Cursor> loader, Cursor data) {
        loader.unregisterListener(this);

        // Collect the loaded e-mail addresses as a JSON array
        JSONStringer emailsJson = new JSONStringer();
        try {
            emailsJson.array();
            while (data.moveToNext()) {
                // Column 0 is the only column requested for emails.
                emailsJson.value(data.getString(0));
            }
            emailsJson.endArray();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // Retrieve all phone numbers
        a.a.a.b.c cursor = new a.a.a.b.c(fragment.getActivity(), ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null);
        // Phones are loaded only after emails finish, so both lists reach the server together.
        cursor.registerListener(0, new PhoneNumbersCursorListener(this, emailsJson));
        cursor.startLoading();
    }
}
