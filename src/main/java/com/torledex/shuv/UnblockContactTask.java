/*
 * Sends the block-off request on a background thread and applies the local change on the UI
 * thread, so the Phonebook table changes only after the server has accepted. The delete flag set
 * at construction decides the local outcome, and afterwards the contact list gets a new adapter. A
 * null reply, or one starting with "error", leaves the database untouched and shows a connection
 * alert.
 */
package com.torledex.shuv;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

/**
 * Turns the block off on the server for a contact of the blocked list; then either clears its
 * Blocked flag (a hidden row is dropped instead) or, when deleting, removes its row and photo.
 */
class UnblockContactTask extends AsyncTask<Void, Void, String> {
	private final ShuvProgressDialog progressDialog;
	/**
	 * True when the contact is to be removed, not only unblocked.
	 */
	private final boolean delete;
	private final Contact contact;
	final ContactsFragment fragment;

	UnblockContactTask(ContactsFragment fragment, Contact contact, ShuvProgressDialog progressDialog, boolean delete) {
		this.fragment = fragment;
		this.contact = contact;
		this.progressDialog = progressDialog;
		this.delete = delete;
	}

	@Override
	protected String doInBackground(Void... arguments) {
		return submitBlockRequest(arguments);
	}

	@Override
	protected void onPostExecute(String result) {
		handleBlockResult(result);
	}

	/**
	 * Credentials come from the Prefs preferences, with the password passed through
	 * ShuvService.decryptAes. A non-200 status, a 30-second timeout or any exception yields null.
	 */
	protected String submitBlockRequest(Void... arguments) {
		String result;
		try {
			HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
			HttpConnectionParams.setSoTimeout(httpParams, 30000);
			HttpClient httpClient = new DefaultHttpClient(httpParams);

			HttpPost post = new HttpPost("https://www.api-host.example/api/");
			SharedPreferences prefs = fragment.getActivity().getSharedPreferences("Prefs", Context.MODE_PRIVATE);
			final String user = prefs.getString("user", null);
			final String pass = ShuvService.decryptAes(prefs.getString("pass", null));

			List<NameValuePair> formParams = new ArrayList<NameValuePair>();
			formParams.add(new BasicNameValuePair("command", "block"));
			formParams.add(new BasicNameValuePair("username", user));
			formParams.add(new BasicNameValuePair("password", pass));
			formParams.add(new BasicNameValuePair("block_target", contact.number));
			// Deleting and unblocking send the same request with block_state off.
			formParams.add(new BasicNameValuePair("block_state", "off"));
			post.setEntity(new UrlEncodedFormEntity(formParams, HTTP.UTF_8));

			HttpResponse response = httpClient.execute(post);
			StatusLine statusLine = response.getStatusLine();
			if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				response.getEntity().writeTo(out);
				result = new String(out.toByteArray());
			} else {
				result = null;
			}
		} catch (Exception ex) {
			result = null;
		}
		return result;
	}

	protected void handleBlockResult(String result) {
		// A dismiss that throws is ignored, so the result is still handled.
		try {
			progressDialog.dismiss();
		} catch (Exception ex) {}

		if ((result != null) && (!result.startsWith("error"))) {
			UserDatabase db = UserDatabase.getInstance(fragment.getActivity());
			SQLiteDatabase sqlite = db.getWritableDatabase();

			if (!delete) {
				Cursor cursor = sqlite.rawQuery("SELECT Visible FROM Phonebook WHERE Id = ?", new String[]{String.valueOf(contact.id)});
				cursor.moveToNext();

				int isVisible = cursor.getInt(0);

				cursor.close();

				// A Visible value of 1 keeps the row and sets Blocked to 0. Any other value, such
				// as 0, deletes the row.
				if (isVisible == 1) {
					ContentValues cv = new ContentValues();
					cv.put("Blocked", 0);
					sqlite.update("Phonebook", cv, "Id = ?", new String[]{String.valueOf(contact.id)});
				} else {
					sqlite.delete("Phonebook", "Id = ?", new String[]{String.valueOf(contact.id)});
				}
			} else {
				sqlite.delete("Phonebook", "Id = ?", new String[]{String.valueOf(contact.id)});

				// Photo file names are relative to the app's private files directory. A contact
				// with no photoFile skips this step.
				if (contact.photoFile != null) {
					File f = new File(fragment.getActivity().getFilesDir(), contact.photoFile);
					f.delete();
				}
			}
			db.close();

			// The list gets a fresh adapter once the table has changed.
			fragment.contactList.setAdapter(fragment.buildContactAdapter());
		} else {
			new ShuvAlertDialog(fragment.getActivity())
					.setMessage(fragment.getString(R.string.unable_to_connect_server))
					.setSingleButton(fragment.getString(R.string.close), null)
					.show();
		}
	}
}
