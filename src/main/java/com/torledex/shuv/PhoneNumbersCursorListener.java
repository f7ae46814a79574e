/*
 * Second stage of the import. When loading finishes, it passes every phone number through the
 * fragment's digitsOnly into a JSON array. It then starts CheckUsersTask with the e-mail array and
 * the phone array.
 */
package com.torledex.shuv;

import android.database.Cursor;

import org.json.JSONStringer;

// Main UI thread
class PhoneNumbersCursorListener implements android.support.v4.content.Loader.OnLoadCompleteListener<Cursor> {
    PhoneNumbersCursorListener(ContactsCursorListener parent, JSONStringer stringer) {
        this.parent = parent;
        this.stringer = stringer;
    }
    final ContactsCursorListener parent;
    private final JSONStringer stringer;

    public void onLoadComplete(android.support.v4.content.Loader<Cursor> loader, Cursor data) {
        // Unregistering first means this listener handles a single load.
        loader.unregisterListener(this);

        JSONStringer phonesJson = new JSONStringer();
        try {
            phonesJson.array();
            while (data.moveToNext()) {
                phonesJson.value(parent.fragment.digitsOnly(data.getString(0)));
            }
            phonesJson.endArray();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // Retrieve from the server and update the database
        ShuvProgressDialog dialog = new ShuvProgressDialog(parent.fragment.getActivity());
        dialog.setMessage(parent.fragment.getString(R.string.please_wait));
        // The dialog is only shown when no import is pending. It is still handed over, so
        // CheckUsersTask can decide whether to dismiss it.
        if (!parent.fragment.importPending) dialog.show();
        new CheckUsersTask(this, stringer, phonesJson, dialog).execute();
    }
}
