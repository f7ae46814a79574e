/*
 * First stage of the contact import. When the e-mail loader finishes, it collects column 0 of
 * every row into a JSON array. It then starts a second CursorLoader over all phone numbers and
 * passes the array on to PhoneNumbersCursorListener.
 */
package com.torledex.shuv;

import android.database.Cursor;
import android.provider.ContactsContract;

import org.json.JSONStringer;

// Main UI thread
class ContactsCursorListener implements android.support.v4.content.Loader.OnLoadCompleteListener<Cursor> {
    ContactsCursorListener(ContactsFragment fragment) {
        this.fragment = fragment;
    }
    final ContactsFragment fragment;

    public void onLoadComplete(android.support.v4.content.Loader<Cursor> loader, Cursor data) {
        // Unregistering first means this listener handles a single load.
        loader.unregisterListener(this);

        // Collect the loaded e-mail addresses as a JSON array
        JSONStringer emailsJson = new JSONStringer();
        try {
            emailsJson.array();
            while (data.moveToNext()) {
                emailsJson.value(data.getString(0));
            }
            emailsJson.endArray();
        } catch (Exception e) {
            // Any JSON building error is rethrown unchecked, which ends the import.
            throw new RuntimeException(e);
        }

        // Retrieve all phone numbers
        android.support.v4.content.CursorLoader phonesLoader = new android.support.v4.content.CursorLoader(fragment.getActivity(), ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null);
        phonesLoader.registerListener(0, new PhoneNumbersCursorListener(this, emailsJson));
        phonesLoader.startLoading();
    }
}
