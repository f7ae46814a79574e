/*
 * Yes-button handler of the delete confirmation: it removes the contact's Phonebook row by Id,
 * deletes its photo file from app-private storage if one is named, and closes the edit dialog. It
 * reads dialog.contact, which onCreate pairs with a visible Delete button.
 */
package com.torledex.shuv;

import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import java.io.File;

class DeleteContactListener implements View.OnClickListener {
    final ContactEditDialog dialog;

    DeleteContactListener(ContactEditDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        UserDatabase dbHelper = UserDatabase.getInstance(dialog.getContext());

        SQLiteDatabase d = dbHelper.getWritableDatabase();
        d.delete("Phonebook", "Id = ?", new String[] { String.valueOf(dialog.contact.id) } );
        dbHelper.close();

        if (dialog.contact.photoFile != null) {
            File f = new File(dialog.getContext().getFilesDir(), dialog.contact.photoFile);
            f.delete();
        }

        dialog.dismiss();
    }
}
