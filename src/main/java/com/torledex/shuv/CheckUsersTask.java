/*
 * Sends the collected e-mail addresses and phone numbers to the server's check_users command on a
 * background thread. On the UI thread it then adds the returned users to the local Phonebook
 * table, or makes them visible again. It is started by PhoneNumbersCursorListener and reaches the
 * contacts fragment through parent.parent.fragment. While that fragment's importPending flag is
 * set, it neither dismisses the progress dialog nor shows any result alert. After a successful
 * import it rebuilds the list adapter and records the import in preferences.
 */
package com.torledex.shuv;

import android.app.Activity;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStringer;

// Background thread
class CheckUsersTask extends AsyncTask<Void, Void, String> {
    CheckUsersTask(PhoneNumbersCursorListener parent, JSONStringer emailsJson, JSONStringer phonesJson,
                   ShuvProgressDialog dialog) {
        this.parent = parent;
        this.emailsJson = emailsJson;
        this.phonesJson = phonesJson;
        this.dialog = dialog;
    }
    final PhoneNumbersCursorListener parent;
    private final JSONStringer emailsJson;
    private final JSONStringer phonesJson;
    private final ShuvProgressDialog dialog;

    /**
     * Returns the response body only for HTTP 200. Any other status, and any exception including a
     * timeout, gives null, which handleResponse treats as a failure to connect.
     */
    protected String checkUsers(Void... params) {
        String response = null;
        try {
            HttpParams httpOptions = new BasicHttpParams();
            // The connect timeout and the read timeout are both 30000 ms.
            HttpConnectionParams.setConnectionTimeout(httpOptions, 30000);// 30 sec
            HttpConnectionParams.setSoTimeout(httpOptions, 30000);// 30 sec
            DefaultHttpClient client = new DefaultHttpClient(httpOptions);

            HttpPost request = new HttpPost("https://www.voice-app.example/api/");
            List<NameValuePair> formData;
            formData = new ArrayList<NameValuePair>();
            formData.add(new BasicNameValuePair("command", "check_users"));
            // Both JSON arrays pass through ShuvService.urlEncodePlus before they become form
            // values.
            formData.add(new BasicNameValuePair("emails_to_check", ShuvService.urlEncodePlus(emailsJson.toString())));
            formData.add(new BasicNameValuePair("phones_to_check", ShuvService.urlEncodePlus(phonesJson.toString())));

            request.setEntity(new UrlEncodedFormEntity(formData, "UTF-8"));
            HttpResponse webResponse = client.execute(request);
            if (webResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                ByteArrayOutputStream bao = new ByteArrayOutputStream();
                webResponse.getEntity().writeTo(bao);
                response = new String(bao.toByteArray());
            }
        } catch (Exception e) {
        }
        return response;
    }

    protected void handleResponse(String response) {
        try {
            // Any exception from dismiss is ignored, so the response is still handled.
            if (!parent.parent.fragment.importPending) dialog.dismiss();
        } catch (Exception e) {
        }
        // The prompt flag is cleared on every outcome, before the response is checked.
        parent.parent.fragment.firstTimePromptShown = false;
        // A null body or one starting with "error" counts as failure.
        if (response == null || response.startsWith("error")) {
            if (!parent.parent.fragment.importPending) {
                new ShuvAlertDialog(parent.parent.fragment.getActivity())
                        .setMessage(parent.parent.fragment.getString(R.string.unable_to_connect_server))
                        .setSingleButton(parent.parent.fragment.getString(R.string.close), null)
                        .show();
            }
            return;
        }

        // Insert new contacts to the Database
        UserDatabase database = UserDatabase.getInstance(parent.parent.fragment.getActivity());
        SQLiteDatabase db = database.getWritableDatabase();
        ContentValues values;
        SharedPreferences settings = parent.parent.fragment.getActivity().getSharedPreferences("Prefs", Activity.MODE_PRIVATE);
        // The stored user name is compared with each returned username, so the signed-in user is
        // never added. If no user is stored, the comparison throws inside the try below, and the
        // import is reported as a failure.
        String user = settings.getString("user", null);

        try {
            // The expected reply is a JSON array of objects with username, firstname and lastname
            // fields.
            JSONArray contacts = new JSONArray(response);
            for (int i = 0; i < contacts.length(); i++) {
                JSONObject contact = contacts.getJSONObject(i);
                if (!user.equalsIgnoreCase(contact.getString("username"))) {
                    // Phonebook rows are matched by No, which holds the username.
                    Cursor cursor = db.rawQuery("SELECT Id, Visible FROM Phonebook WHERE No = ?", new String[]{ contact.getString("username") });
                    // An unknown user is inserted visible and unblocked. A known but hidden row
                    // gets fresh names and is made visible again, and a visible row is left as it
                    // is.
                    if (!cursor.moveToNext()) {
                        values = new ContentValues();
                        values.put("No", contact.getString("username"));
                        values.put("Name", contact.getString("firstname"));
                        values.put("Surname", contact.getString("lastname"));
                        values.put("Visible", 1);
                        values.put("Blocked", 0);
                        db.insert("Phonebook", "Id", values);
                    } else {
                        int cid = cursor.getInt(0);
                        int visible = cursor.getInt(1);
                        if (visible == 0){
                            values = new ContentValues();
                            values.put("Name", contact.getString("firstname"));
                            values.put("Surname", contact.getString("lastname"));
                            values.put("Visible", 1);
                            db.update("Phonebook", values, "Id = ?", new String[]{ String.valueOf(cid) });
                        }
                    }
                    cursor.close();
                }
            }
        } catch (Exception e) {
            // A reply that is not the list of users is handled as no reply.
            database.close();
            // Calling with null reruns the failure path, which shows the connection alert unless
            // an import is pending.
            handleResponse(null);
            return;
        }
        // The database is closed before the adapter is rebuilt, so the rebuilt adapter reads the
        // rows just written.
        database.close();

        // Update the ListView - swap the cursor
        parent.parent.fragment.contactList.setAdapter(parent.parent.fragment.buildContactAdapter());

        SharedPreferences.Editor edit = settings.edit();
        edit.putInt("first_time_contacts", 0);
        // The time is stored as whole seconds since the epoch, truncated by integer division. For
        // example, 5999 ms stores 5.
        edit.putInt("last_import_time", (int)(System.currentTimeMillis()/1000));
        edit.commit();

        if (!parent.parent.fragment.importPending) {
            new ShuvAlertDialog(parent.parent.fragment.getActivity())
                    .setMessage(parent.parent.fragment.getString(R.string.import_success))
                    .setSingleButton(parent.parent.fragment.getString(R.string.close), null)
                    .show();
        }
    }

    /**
     * Runs off the UI thread, so the network call never blocks the screen.
     */
    protected String doInBackground(Void... params) {
        return checkUsers(params);
    }

    /**
     * Runs on the UI thread, which handleResponse needs for its dialogs and list.
     */
    protected void onPostExecute(String result) {
        handleResponse(result);
    }}
