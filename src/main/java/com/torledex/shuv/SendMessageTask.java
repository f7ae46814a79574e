/*
 * Sends the text in the message input to the conversation's number through the server; on success
 * it stores the message locally and appends it to the message list. doInBackground posts the
 * send_message command with the stored credentials and returns the reply body or null.
 * onSendResult runs on the UI thread, dismisses the progress dialog and treats only an exact
 * success reply as sent. The input is read both when sending and when storing, so its text must
 * not change while the task runs.
 */
package com.torledex.shuv;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.widget.ArrayAdapter;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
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

class SendMessageTask extends AsyncTask<Void, Void, String> {

	final ConversationFragment fragment;
	private final ShuvProgressDialog progressDialog;

	SendMessageTask(ConversationFragment parent, ShuvProgressDialog progressDialog) {
		this.fragment = parent;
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

			SharedPreferences sharedPref = fragment.getActivity().getSharedPreferences("Prefs",
					Context.MODE_PRIVATE);
			String user = sharedPref.getString("user", null);
			String pass = sharedPref.getString("pass", null);
			pass = ShuvService.decryptAes(pass);

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("command", "send_message"));
			nameValuePairs.add(new BasicNameValuePair("username", user));
			nameValuePairs.add(new BasicNameValuePair("password", pass));
			nameValuePairs.add(new BasicNameValuePair("msg_target", fragment.phoneNumber));
			// The text goes through ShuvService.urlEncodePlus before UrlEncodedFormEntity
			// form-encodes all of the fields.
			nameValuePairs.add(new BasicNameValuePair("msg_body", ShuvService
					.urlEncodePlus(fragment.messageInput.getText().toString())));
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
		onSendResult(api_response);
	}

	protected void onSendResult(String api_response) {
		try {
			progressDialog.dismiss();
		} catch (Exception e) {
		}

		// Stricter than the other tasks: anything but the exact string success, including a null
		// reply, shows the error dialog and stores nothing.
		if (api_response == null || !api_response.equals("success")) {
			new ShuvAlertDialog(fragment.getActivity()).setMessage(fragment.getString(R.string.unable_to_connect_server))
					.setSingleButton(fragment.getString(R.string.close), null).show();
			return;
		}

		// Whole seconds since the epoch, truncated: 1234567890123 ms becomes 1234567890.
		int unixTime = (int) (Calendar.getInstance().getTimeInMillis() / 1000L);

		UserDatabase dbHelper = UserDatabase.getInstance(fragment.getActivity());
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		SharedPreferences sharedPref = fragment.getActivity().getSharedPreferences("Prefs",
				Context.MODE_PRIVATE);

		ContentValues newMessage = new ContentValues();
		// The sender is the stored username, while the receiver is the conversation's number.
		newMessage.put("Sender", sharedPref.getString("user", null));
		newMessage.put("Receiver", fragment.phoneNumber);
		newMessage.put("Body", fragment.messageInput.getText().toString());
		newMessage.put("Time", unixTime);
		// Messages the user sends are stored as already read.
		newMessage.put("Read", 1);
		newMessage.put("NonMsg", 0);
		// db.insert returns the new row id, or -1 if the insert fails; this id is reused for the
		// ChatMessage below.
		int newId = (int) db.insert("Messages", "Id", newMessage);

		dbHelper.close();

		((ArrayAdapter<ChatMessage>) fragment.messageList.getAdapter()).add(new ChatMessage(
				fragment, newId, fragment.messageInput.getText().toString(), false, false, unixTime,
				0));
		// Cleared last, because the lines above still read the typed text.
		fragment.messageInput.setText(null);
	}

}
