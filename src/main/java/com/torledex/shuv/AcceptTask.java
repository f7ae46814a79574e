/*
 * Posts an accept_shuv command with the saved user name and decrypted password to the API server
 * on a background thread, then updates the RangTones table on the main thread. request returns the
 * response body only for HTTP 200; any other status or any exception gives null. handleResponse
 * dismisses the progress dialog first. A null or error-prefixed body shows a close-only alert;
 * otherwise it writes RangTones and asks the service to reload its assignments.
 */
package com.torledex.shuv;

import android.app.Activity;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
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
import org.apache.http.protocol.HTTP;

/**
 * Answers a received shuv: "always" accepts it and keeps it in RangTones so it plays on every call,
 * "once" accepts it for this time only, "ignore" refuses it and drops it from RangTones. The list
 * then reloads through the service's assignments.
 */
class AcceptTask extends AsyncTask<Void, Void, String> {

	final ShuvManagerFragment fragment;
	private final String shuvId;
	private final int assignmentId;
	private final String mode;
	private final ShuvProgressDialog progressDialog;

	AcceptTask(final ShuvManagerFragment f, final String _shuvId, final int _assignmentId, final String _mode, final ShuvProgressDialog _progressDialog) {
		this.fragment = f;
		this.shuvId = _shuvId;
		this.assignmentId = _assignmentId;
		this.mode = _mode;
		this.progressDialog = _progressDialog;
	}

	@Override
	protected String doInBackground(Void... params) {
		return request(params);
	}

	@Override
	protected void onPostExecute(String result) {
		handleResponse(result);
	}

	protected String request(Void... params) {

		String response = null;

		try {

			HttpParams httpParameters = new BasicHttpParams();
			// Connect and read timeouts are both 30 seconds; a timeout throws and so ends in a
			// null response.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
			HttpConnectionParams.setSoTimeout(httpParameters, 30000);

			DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
			HttpPost httpPost = new HttpPost("https://www.api-server.example/api/");

			SharedPreferences prefs = fragment.getActivity().getSharedPreferences("Prefs", Activity.MODE_PRIVATE);
			String user = prefs.getString("user", null);
			// The stored pass preference goes through ShuvService.decryptAes before it is put into
			// the form.
			String pass = ShuvService.decryptAes(prefs.getString("pass", null));

			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("command", "accept_shuv"));
			pairs.add(new BasicNameValuePair("username", user));
			pairs.add(new BasicNameValuePair("password", pass));
			pairs.add(new BasicNameValuePair("shuv_id", shuvId));
			pairs.add(new BasicNameValuePair("assignment_id", String.valueOf(assignmentId)));
			pairs.add(new BasicNameValuePair("mode", mode));

			// Fields are sent as URL-encoded UTF-8 form data.
			httpPost.setEntity(new UrlEncodedFormEntity(pairs, HTTP.UTF_8));
			HttpResponse httpResponse = httpClient.execute(httpPost);

			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				HttpEntity en = httpResponse.getEntity();
				en.writeTo(bos);
				// The body is decoded with the platform default charset.
				response = new String(bos.toByteArray());
			}

		} catch (Exception e) {
		}

		return response;
	}

	protected void handleResponse(String response) {

		try {
			// Any failure while dismissing is swallowed, so the result is still handled.
			progressDialog.dismiss();
		} catch (Exception e) {
			/* ignored */
		}

		// A body counts as success when present and not starting with "error"; a null from request
		// lands in the alert branch.
		if (response != null && !response.startsWith("error")) {
			UserDatabase data = UserDatabase.getInstance(fragment.getActivity());
			SQLiteDatabase db = data.getWritableDatabase();
			if (mode.equals("always")) {
				ContentValues vals = new ContentValues();
				vals.put("AssignmentID", String.valueOf(assignmentId));
				vals.put("ShuvID", shuvId);
				// Only the always mode adds a row, with AssignmentID stored as text.
				db.insert("RangTones", null, vals);
			} else {
				// Both once and ignore delete every RangTones row of the assignment; for example,
				// assignment 42 deletes rows whose AssignmentID is "42".
				db.delete("RangTones", "AssignmentID = ?", new String[] { String.valueOf(assignmentId) });
			}
			data.close();
			// The new status arrives with the reloaded assignments, which rebuild the list.
			ShuvService.getInstance().loadAds();
		} else {
			new ShuvAlertDialog(fragment.getActivity())
			.setMessage(fragment.getString(R.string.unable_to_connect_server))
			.setSingleButton(fragment.getString(R.string.close), null)
			.show();
		}
	}
}
