/*
 * Asks the server to assign the contact's chosen item to the conversation's phone number, then
 * records the result and refreshes the conversation. doInBackground posts a form with the stored
 * username, the decrypted password and fields from the fragment, and returns the reply body or
 * null. onPostExecute passes that body to onAssignResult on the UI thread. onAssignResult
 * dismisses the progress dialog, records one assignment for each element of the JSON array reply
 * and offers to place a call through CallClickListener. It then clears the fragment's contactInfo
 * and rebuilds the message list.
 */
package com.torledex.shuv;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;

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
import org.json.JSONArray;
import org.json.JSONObject;

class AssignRingtoneTask extends AsyncTask<Void, Void, String> {

	/**
	 * The conversation whose phone number, contactInfo and message list the task reads and
	 * changes; CallClickListener also reads it.
	 */
	final ConversationFragment fragment;
	private final ShuvProgressDialog progressDialog;

	AssignRingtoneTask(ConversationFragment parent, ShuvProgressDialog progressDialog) {
		fragment = parent;
		this.progressDialog = progressDialog;
	}

	@Override
	protected String doInBackground(Void... params) {
		String api_response = null;

		try {
			HttpParams p = new BasicHttpParams();
			// Both the connect timeout and the socket read timeout are 1000 * 30 = 30000 ms, so a
			// stalled server gives up after 30 seconds and the task returns null.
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
			nameValuePairs.add(new BasicNameValuePair("command", "assign_ringtone"));
			nameValuePairs.add(new BasicNameValuePair("username", user));
			nameValuePairs.add(new BasicNameValuePair("password", pass));
			nameValuePairs.add(new BasicNameValuePair("assign_target", fragment.phoneNumber));
			nameValuePairs.add(new BasicNameValuePair("assign_type", String
					.valueOf(1)));
			// getString throws if contactInfo has no id, and the catch below turns that into a
			// null result.
			nameValuePairs.add(new BasicNameValuePair("assign_shuv", fragment.contactInfo
					.getString("id")));
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

			HttpResponse response = httpClient.execute(httpPost);
			// Only an HTTP 200 reply keeps its body; any other status leaves api_response null,
			// which onAssignResult reports as a connection failure.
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
		onAssignResult(api_response);
	}

	/**
	 * Also called with null from its own catch block, so every branch must cope with an already
	 * dismissed dialog and a null reply.
	 */
	protected void onAssignResult(String api_response) {
		try {
			// Wrapped so that a dialog that is already gone, as on the recursive call below, does
			// not stop the rest of the handling.
			progressDialog.dismiss();
		} catch (Exception e) {
		}

		if (api_response == null || api_response.startsWith("error")) {
			new ShuvAlertDialog(fragment.getActivity()).setMessage(
					fragment.getString(R.string.unable_to_connect_server)).setSingleButton(
					fragment.getString(R.string.close), null).show();
		} else {
			try {
				ShuvService service = ShuvService.getInstance();
				// A successful reply must be a JSON array; anything else is handled as no reply.
				JSONArray responseArray = new JSONArray(api_response);
				// Each reply element becomes one record that joins the server's id, status, time,
				// from and to with the chosen item's details from contactInfo.
				for (int i = 0; i < responseArray.length(); i++) {
					JSONObject object = responseArray.getJSONObject(i);

					JSONObject calling = new JSONObject();
					calling.put("id", object.get("id"));
					calling.put("status", object.get("status"));
					calling.put("time", object.get("time"));
					calling.put("from", object.get("from"));
					calling.put("to", object.get("to"));

					calling.put("shuv_duration", fragment.contactInfo.get("duration"));
					calling.put("shuv_id", fragment.contactInfo.get("id"));
					calling.put("shuv_artist", fragment.contactInfo.get("artist"));
					calling.put("shuv_cover_fn", fragment.contactInfo.get("c_fn"));
					calling.put("shuv_music_fn", fragment.contactInfo.get("m_fn"));
					calling.put("shuv_title", fragment.contactInfo.get("title"));
					calling.put("shuv_licensed", fragment.contactInfo.get("licensed"));

					service.recordAssignment(calling);
				}
			} catch (Exception e) {
				// Any failure, such as a reply that is not a JSON array or an element missing a
				// key, makes the method rerun itself with null. That call shows the error dialog,
				// clears contactInfo and refreshes the list, so the return keeps this call from
				// doing it twice. Elements already passed to recordAssignment are not undone here.
				onAssignResult(null);
				return;
			}

			new ShuvAlertDialog(fragment.getActivity()).setMessage(
					String.format(fragment.getString(R.string.assignment_success_1),
							fragment.displayName)).setFirstButton(
					fragment.getActivity().getString(R.string.no), null).setSecondButton(
					fragment.getString(R.string.yes), new CallClickListener(this)).show();
		}

		// Cleared only after the loop above has copied its fields; both the success branch and the
		// error branch reach this line.
		fragment.contactInfo = null;

		// refresh the message list
		int index = fragment.messageList.getFirstVisiblePosition();
		View v = fragment.messageList.getChildAt(0);
		// Saves the scroll position so the rebuilt adapter does not jump to the top: with the
		// first visible row at index 12 and its view 40 px above the list top,
		// setSelectionFromTop(12, -40) puts it back. An empty list has no child, so top falls back
		// to 0.
		int top = (v == null) ? 0 : v.getTop();
		fragment.messageList.setAdapter(fragment.buildAdapter());
		fragment.messageList.setSelectionFromTop(index, top);
	}
}
