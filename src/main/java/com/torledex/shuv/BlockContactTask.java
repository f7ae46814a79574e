/*
 * Asks the server to block the conversation's phone number and, once the server agrees, marks that
 * number as blocked in the local Phonebook table. doInBackground posts the block command with the
 * stored credentials. It returns the reply body, or null on a non-200 status or any exception.
 * onPostExecute passes the result to onBlockResult on the UI thread. The fragment is reached
 * through the BlockConfirmListener's parent chain.
 */
package com.torledex.shuv;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

class BlockContactTask extends AsyncTask<Void, Void, String> {

	/**
	 * Its parent's fragment supplies the Activity for preferences, dialogs and the database, and
	 * also the phone number to block.
	 */
	final BlockConfirmListener holder;
	private final ShuvProgressDialog progressDialog;

	BlockContactTask(BlockConfirmListener parent, ShuvProgressDialog progressDialog) {
		holder = parent;
		this.progressDialog = progressDialog;
	}

	@Override
	protected String doInBackground(Void... params) {
		String api_response = null;

		try {
			HttpParams p = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(p, 1000 * 30);
			HttpConnectionParams.setSoTimeout(p, 1000 * 30);
			HttpClient httpClient = new DefaultHttpClient(p);
			HttpPost httpPost = new HttpPost("https://www.service.example/api/");

			SharedPreferences sharedPref = holder.parent.fragment.getActivity()
					.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
			String user = sharedPref.getString("user", null);
			String pass = sharedPref.getString("pass", null);
			pass = ShuvService.decryptAes(pass);

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("command", "block"));
			nameValuePairs.add(new BasicNameValuePair("username", user));
			nameValuePairs.add(new BasicNameValuePair("password", pass));
			nameValuePairs.add(new BasicNameValuePair("block_target", holder.parent.fragment.phoneNumber));
			// Only ever sends on; this task never turns a block off.
			nameValuePairs.add(new BasicNameValuePair("block_state", "on"));
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

			HttpResponse response = httpClient.execute(httpPost);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();

				ByteArrayOutputStream os = new ByteArrayOutputStream();
				entity.writeTo(os);
				api_response = new String(os.toByteArray());
			}
		} catch (Exception e) {
		}

		return api_response;
	}

	@Override
	protected void onPostExecute(String api_response) {
		onBlockResult(api_response);
	}

	protected void onBlockResult(String api_response) {
		try {
			progressDialog.dismiss();
		} catch (Exception e) {
		}

		// Any reply that is non-null and does not start with error counts as success; the body is
		// not otherwise checked.
		if (api_response != null && !api_response.startsWith("error")) {
			UserDatabase dbHelper = UserDatabase.getInstance(holder.parent.fragment.getActivity());
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			Cursor contactRecord = db.rawQuery("SELECT Id FROM Phonebook WHERE No = ?",
					new String[] { holder.parent.fragment.phoneNumber });

			// Upsert by number: a number not yet in Phonebook gets a new row that is hidden
			// (Visible 0) and blocked. An existing row only has Blocked set to 1 and keeps its
			// other columns.
			if (!contactRecord.moveToNext()) {
				ContentValues contactRow = new ContentValues();
				contactRow.put("No", holder.parent.fragment.phoneNumber);
				contactRow.put("Visible", 0);
				contactRow.put("Blocked", 1);
				// Id is passed as the null-column hack, which SQLite uses only when the values are
				// empty, and these values never are.
				db.insert("Phonebook", "Id", contactRow);
			} else {
				int id = contactRecord.getInt(0);
				ContentValues updateRow = new ContentValues();
				updateRow.put("Blocked", 1);
				db.update("Phonebook", updateRow, "Id = ?", new String[] { String.valueOf(id) });
			}

			// The cursor is closed before the helper closes the database it reads from.
			contactRecord.close();
			dbHelper.close();
		} else {
			// Failure only shows a dialog and leaves the local table unchanged.
			new ShuvAlertDialog(holder.parent.fragment.getActivity()).setMessage(
					holder.parent.fragment.getString(R.string.unable_to_connect_server)).setSingleButton(
					holder.parent.fragment.getString(R.string.close), null).show();
		}
	}

}
