/*
 * Full-screen form for adding a phone contact or editing an existing one, with photo, delete and
 * save actions. The caller sets contact (edit mode) or prefilledNumber before the dialog is first
 * shown, because onCreate reads them once to fill the fields. Saving runs local checks against the
 * Phonebook table in a fixed order. It then hands the open database and helper to
 * MembershipCheckTask, which asks the server about the number and writes the row. Cancel, delete
 * and a successful save all close the form through the dismiss override.
 */
package com.torledex.shuv;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Locale;

public class ContactEditDialog extends Dialog implements View.OnClickListener {
    /**
     * Existing contact being edited, or null for a new one; onCreate, the delete listener and the
     * save path all read it, so it must be set before the first show.
     */
    public Contact contact;
    public String prefilledNumber;
    /**
     * Set only by Cancel, so code holding the dialog can tell a cancel from a delete or save,
     * which also end in dismiss().
     */
    public boolean cancelled;

    ContactsFragment fragment;
    EditText firstNameField, lastNameField;
    private EditText phoneField;
    private Button cancelButton, saveButton, deleteButton;
    private ImageButton photoButton;
    private TextView titleLabel;
    /**
     * Bitmap set through setPhoto; when non-null, a successful save writes it to a new private
     * file and stores that file name.
     */
    Bitmap photo;

    public ContactEditDialog(ContactsFragment fragment) {
        super(fragment.getActivity(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        this.fragment = fragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contacts_dlg);

        Typeface futuraFont = FontCache.getTypeface("futura.ttf", getContext());

        firstNameField = (EditText)findViewById(R.id.tfFirstName);
        lastNameField = (EditText)findViewById(R.id.tfLastName);
        phoneField = (EditText)findViewById(R.id.tfId);

        photoButton = (ImageButton)findViewById(R.id.btnPhoto);
        photoButton.setOnClickListener(this);

        deleteButton = (Button)findViewById(R.id.btnDelete);
        deleteButton.setOnClickListener(this);

        cancelButton = (Button)findViewById(R.id.btnCancel);
        cancelButton.setTypeface(futuraFont);
        cancelButton.setOnClickListener(this);

        saveButton = (Button)findViewById(R.id.btnSave);
        saveButton.setTypeface(futuraFont);
        saveButton.setOnClickListener(this);

        titleLabel = (TextView)findViewById(R.id.label);
        titleLabel.setTypeface(futuraFont);

        // Edit mode makes Delete visible and fills every field from the stored contact; add mode
        // only prefills the phone field, and only if a number was given.
        if (contact != null) {
            deleteButton.setVisibility(View.VISIBLE);
            titleLabel.setText(getContext().getString(R.string.edit_contact));
            phoneField.setText(contact.number);
            firstNameField.setText(contact.firstName);
            lastNameField.setText(contact.lastName);
            if (contact.photoFile != null) {
                BitmapDrawable d;
                // photoFile names a file in app-private storage, the same directory
                // DeleteContactListener deletes from and MembershipCheckTask writes new photos
                // into.
                try (FileInputStream in = getContext().openFileInput(contact.photoFile)) {
                    d = new BitmapDrawable(in);
                    photoButton.setImageDrawable(d);
                } catch (IOException e) {
                    // A photo file that is gone leaves the placeholder.
                }
            }
        } else if (prefilledNumber != null) {
            phoneField.setText(prefilledNumber);
        }
    }

    @Override
    public void onClick(View view) {
        // Only these four views register this listener, so the last branch is the Save button.
        if (view == photoButton) {
            showPhotoOptions();
        } else if (view == cancelButton) {
            cancelEditing();
        } else if (view == deleteButton) {
            confirmDelete();
        } else {
            save();
        }
    }

    /**
     * The alert cannot be cancelled; No carries no listener, while Yes runs DeleteContactListener,
     * which removes the row and photo and then closes this dialog.
     */
    private void confirmDelete() {
        new ShuvAlertDialog(getContext())
                .setMessage(getContext().getString(R.string.contact_delete_confirm))
                .setCancelableOption(false)
                .setFirstButton(getContext().getString(R.string.no), null)
                .setSecondButton(getContext().getString(R.string.yes), new DeleteContactListener(this))
                .show();
    }

    /**
     * Checks run in a fixed order and stop at the first failure, focusing the field and showing an
     * alert. The phone must be present, differ from the "user" value in Prefs, not be a visible
     * unblocked contact, and not be blocked. The first name must also be present. Only then does
     * the server check start.
     */
    private void save() {
        if (phoneField.getText().length() == 0) {
            phoneField.requestFocus();
            new ShuvAlertDialog(getContext())
                    .setMessage(getContext().getString(R.string.enter_the_phone))
                    .setSingleButton(getContext().getString(R.string.close), null)
                    .show();
            return;
        }

        // Numbers are lower-cased with the US locale and trimmed before every lookup and write, so
        // "  ABC1 " and "abc1" are the same entry.
        String phone = phoneField.getText().toString().toLowerCase(Locale.US).trim();
        String user = fragment.getActivity().getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("user", null);
        if (user.equalsIgnoreCase(phone)) {
            phoneField.requestFocus();
            new ShuvAlertDialog(getContext())
                    .setMessage(getContext().getString(R.string.cannot_enter_yours))
                    .setSingleButton(getContext().getString(R.string.close), null)
                    .show();
            return;
        }

        UserDatabase dbHelper = UserDatabase.getInstance(getContext());
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Only visible, unblocked rows count as duplicates here; a hidden row with this number is
        // left for MembershipCheckTask, which revives it with an update.
        Cursor cursor = db.query("Phonebook",
                            new String[] { "Id" },
                            "No = ? AND Visible = 1 AND Blocked = 0",
                            new String[] { phone },
                            null, null, null
                );
        boolean duplicate = false;
        // When editing, a match on the contact's own Id is not a duplicate. Editing contact 7 with
        // its unchanged number finds Id 7 and passes, while a row with Id 9 fails. For a new
        // contact any match fails.
        while (cursor.moveToNext()) {
            int existingId = cursor.getInt(0);
            if (contact != null) {
                if (existingId != contact.id) {
                    duplicate = true;
                }
            } else {
                duplicate = true;
            }
        }
        cursor.close();

        if (duplicate) {
            // The duplicate and blocked returns close the helper here, because no task takes it
            // over on these paths.
            dbHelper.close();
            phoneField.requestFocus();
            new ShuvAlertDialog(getContext())
                    .setMessage(getContext().getString(R.string.existing_number))
                    .setSingleButton(getContext().getString(R.string.close), null)
                    .show();
            return;
        }

        // Any blocked row with this number rejects the save whatever its visibility, including the
        // row being edited.
        cursor = db.rawQuery("SELECT Id FROM Phonebook WHERE No = ? AND Blocked = 1", new String[] {phone});
        if (cursor.moveToNext()) {
            duplicate = true;
        } else {
            duplicate = false;
        }
        cursor.close();

        if (duplicate) {
            dbHelper.close();
            phoneField.requestFocus();
            new ShuvAlertDialog(getContext())
                    .setMessage(getContext().getString(R.string.blocked))
                    .setSingleButton(getContext().getString(R.string.close), null)
                    .show();
            return;
        }

        if (firstNameField.getText().length() == 0) {
            firstNameField.requestFocus();
            new ShuvAlertDialog(getContext())
                    .setMessage(getContext().getString(R.string.enter_the_firstname))
                    .setSingleButton(getContext().getString(R.string.close), null)
                    .show();
            return;
        }

        if (lastNameField.getText().length() == 0) {
            lastNameField.setText("");
        }

        ShuvProgressDialog progressDialog = new ShuvProgressDialog(getContext());
        progressDialog.setMessage(getContext().getString(R.string.please_wait));
        progressDialog.show();

        // The task takes over db and dbHelper and closes the helper when it finishes; nothing here
        // may close them afterwards.
        new MembershipCheckTask(this, phone, progressDialog, db, dbHelper).execute();
    }

    private void cancelEditing() {
        cancelled = true;
        dismiss();
    }

    /**
     * The sheet title is the first and last name joined by a space and upper-cased, e.g. "Ann" and
     * "Lee" give "ANN LEE". Its two buttons start the camera or the existing-photo chooser.
     */
    private void showPhotoOptions() {
        String name = firstNameField.getText() + " " + lastNameField.getText();
        new IconActionSheetDialog(getContext())
                .addButton(getContext().getString(R.string.take_a_photo_cap), getContext().getResources().getDrawable(R.drawable.btn_take_a_photo), new TakePhotoListener(this))
                .addButton(getContext().getString(R.string.choose_existing_cap), getContext().getResources().getDrawable(R.drawable.btn_choose_existing), new ChoosePhotoListener(this))
                .setTitle(name.toUpperCase())
                .show();
    }

    /**
     * Returns length characters from the 62 letters and digits below, one per byte from a SHA1PRNG
     * SecureRandom, or null if creating or using that generator throws. MembershipCheckTask uses
     * 15 characters as a photo file name.
     */
    String randomString ( int length ) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVYZXWabcdefghijklmnopqrstuvyzxw1234567890";
        StringBuilder pass = new StringBuilder(length);
        byte[] temp;
        try {
            temp = new byte[length];
            SecureRandom.getInstance("SHA1PRNG").nextBytes(temp);
            for( byte b : temp ) {
                // convert to a non-negative value so that pos is always within the
                // range of the allowed characters
                int pos = b & 0xFF;
                // The masked byte is 0 to 255, and the modulo maps it to an index 0 to 61. For
                // example, byte -1 becomes 255, and 255 % 62 = 7 picks 'H'.
                pos %= chars.length();
                pass.append(chars.charAt(pos));
            }
            return pass.toString();
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * Must run after onCreate, since it writes into photoButton; the bitmap stays only in memory
     * until a save writes it out.
     */
    public void setPhoto(Bitmap b) {
        photo = b;
        photoButton.setImageBitmap(photo);
    }

    @Override
    public void dismiss() {
        // Hides the soft keyboard first so it does not stay up after the dialog window is gone.
        InputMethodManager mgr = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(phoneField.getWindowToken(), 0);

        super.dismiss();
    }
}
