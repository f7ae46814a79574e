/*
 * Asks the server, off the UI thread, whether a phone number belongs to a member, then on the UI
 * thread writes the Phonebook row for the edit dialog. It takes over the database and helper
 * opened by ContactEditDialog.save and closes the helper near the end of onPostExecute. Only a
 * body of exactly "yes" counts as membership. A failed request, a non-200 status, an "error" body
 * or other text shows the not-a-member alert and leaves the dialog open.
 */
package com.torledex.shuv;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.net.URI;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

class MembershipCheckTask extends AsyncTask<Void, Void, String> {
    final ContactEditDialog dialog;
    private final String phoneNumber;
    private final ShuvProgressDialog progressDialog;
    private final SQLiteDatabase database;
    private final UserDatabase dbHelper;

    MembershipCheckTask(ContactEditDialog dialog, String phoneNumber,
            ShuvProgressDialog progressDialog, SQLiteDatabase database, UserDatabase dbHelper) {
        super();
        this.dialog = dialog;
        this.phoneNumber = phoneNumber;
        this.progressDialog = progressDialog;
        this.database = database;
        this.dbHelper = dbHelper;
    }

    @Override
    protected String doInBackground(Void... urls) {
        try {
            HttpParams httpParameters = new BasicHttpParams();
            // Connect and read each time out after 30 seconds; a timeout surfaces as an exception
            // and so as a null result.
            HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
            HttpConnectionParams.setSoTimeout(httpParameters, 30000);
            HttpClient client = new DefaultHttpClient(httpParameters);
            URI uri = URI.create(String.format("https://www.app.example/api/?command=is_member&user_to_search=%s", URLEncoder.encode(phoneNumber, "UTF-8")));
            HttpGet request = new HttpGet(uri);

            HttpResponse response = client.execute(request);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                response.getEntity().writeTo(out);
                // The body is decoded with the platform default charset and returned unchanged, so
                // the comparisons in onPostExecute must match it exactly, whitespace included.
                return new String(out.toByteArray());
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        try {
            // Any exception while dismissing the progress dialog is ignored so the result is still
            // handled.
            progressDialog.dismiss();
        } catch (Exception e) { }

        boolean notAMember = false;
        if (result != null && !result.startsWith("error")) {
            if (result.equals("yes")) {
                // if not in the db then add
                // if photo exists update photo name in db
                ContentValues cv = new ContentValues();
                cv.put("No", phoneNumber);
                cv.put("Name", dialog.firstNameField.getText().toString());
                cv.put("Surname", dialog.lastNameField.getText().toString());
                // The row is saved visible and unblocked. Photo is added only when a new bitmap
                // was chosen, so an update without one leaves the stored Photo column as it was.
                cv.put("Visible", 1);
                cv.put("Blocked", 0);

                if (dialog.photo != null) {
                    // PNG is lossless, so the quality value 90 has no effect; a write failure is
                    // rethrown as an unchecked exception.
                    String filename = dialog.randomString(15);
                    FileOutputStream out;
                    try {
                        out = dialog.fragment.getActivity().openFileOutput(filename, Context.MODE_PRIVATE);
                        dialog.photo.compress(Bitmap.CompressFormat.PNG, 90, out);
                        out.close();
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }

                    cv.put("Photo", filename);
                }

                // For a new contact, an existing row with this number is reused. A hidden row
                // (Visible 0) is updated in place and keeps its Id, a visible row is left
                // unchanged, and with no row a new one is inserted. An edit updates the contact's
                // own row by Id.
                if (dialog.contact == null) {
                    Cursor cursor = database.rawQuery("SELECT Id, Visible FROM Phonebook WHERE No = ?", new String[] { phoneNumber });
                    if (cursor.moveToNext()) {
                        int existingId = cursor.getInt(0);
                        int visible = cursor.getInt(1);
                        if (visible == 0) {
                            database.update("Phonebook", cv, "Id = ?", new String[] { String.valueOf(existingId) });
                        }
                    } else {
                        database.insert("Phonebook", "Id", cv);
                    }
                    cursor.close();
                } else {
                    database.update("Phonebook", cv, "Id = ?", new String[] { String.valueOf(dialog.contact.id) });
                }

                // Only the "yes" answer closes the edit dialog.
                dialog.dismiss();
            } else {
                notAMember = true;
            }
        } else {
            notAMember = true;
        }

        dbHelper.close();

        if (notAMember) {
            new ShuvAlertDialog(dialog.getContext())
                    .setMessage(dialog.getContext().getString(R.string.not_a_member))
                    .setSingleButton(dialog.getContext().getString(R.string.ok), null)
                    .show();
        }
    }
}
