/*
 * Sends an assign_ringtone request on a background thread. The request carries the stored user
 * name, the stored password after ShuvService.decryptAes, the fragment's shuvId, a target string
 * and an action string. On the UI thread it then dismisses the progress dialog. On success it
 * records each returned assignment, merged with the fragment's shuv details, through
 * ShuvService.recordAssignment and rebuilds the fragment's recipient list. A missing or unusable
 * reply ends in an "unable to connect" alert instead.
 */
package com.torledex.shuv;

import android.app.Activity;
import android.content.SharedPreferences;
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
import org.json.JSONArray;
import org.json.JSONObject;

class AssignTask extends AsyncTask<Void, Void, String> {

	final ShuvDetailsFragment fr;
	/**
	 * Either one number or several joined by "|", as built by
	 * ShuvDetailsFragment.onContactsPicked.
	 */
	private final String target;
	/**
	 * Action codes that line up position by position with target, for example "0" from
	 * RemoveClickListener or "0|1|1" from the picker.
	 */
	private final String assignType;
	private final ShuvProgressDialog progressDialog;

	AssignTask(final ShuvDetailsFragment f, final String _target, final String _assignType, final ShuvProgressDialog _progressDialog) {
		this.fr = f;
		this.target = _target;
		this.assignType = _assignType;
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
	
	/**
	 * Returns the reply body only when the status is 200. Any other status, and any exception such
	 * as a timeout or missing preferences, is swallowed and gives null, which handleResponse
	 * treats as a failure.
	 */
	protected String request(Void... params) {

		String response = null;

		try {
			
			HttpParams httpParameters = new BasicHttpParams();
			// Both timeouts are in milliseconds, so 30000 allows 30 seconds to connect and 30
			// seconds between reads.
			int timeoutConnection = 30000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			int timeoutSocket = 30000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
			HttpPost httpPost = new HttpPost("https://www.app.example/api/");
			
			SharedPreferences prefs = fr.getActivity().getSharedPreferences("Prefs", Activity.MODE_PRIVATE);
			String user = prefs.getString("user", null);
			String pass = ShuvService.decryptAes(prefs.getString("pass", null));
			
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		    pairs.add(new BasicNameValuePair("command", "assign_ringtone"));
		    pairs.add(new BasicNameValuePair("username", user));
		    pairs.add(new BasicNameValuePair("password", pass));		    
		    pairs.add(new BasicNameValuePair("assign_target", this.target));
		    pairs.add(new BasicNameValuePair("assign_shuv", String.valueOf(fr.shuvId)));
		    pairs.add(new BasicNameValuePair("assign_type", this.assignType));

			httpPost.setEntity(new UrlEncodedFormEntity(pairs, HTTP.UTF_8));		
			HttpResponse httpResponse = httpClient.execute(httpPost);

			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				HttpEntity en = httpResponse.getEntity();
				en.writeTo(bos);
				response = new String(bos.toByteArray());
			}

		} catch (Exception e) {
		}
		
		return response;
	}
	
	/**
	 * Runs on the UI thread. A failure while dismissing is ignored so that the reply is still
	 * processed.
	 */
	protected void handleResponse(String response) {
		
		try {
			progressDialog.dismiss();
		} catch (Exception e) {
			/* ignored */
		}

		// A body that begins with "error" counts as a failed request, the same as a null one.
		if (response != null && !response.startsWith("error")) {
			try {
				ShuvService s = ShuvService.getInstance();
				// Each element must have id, status, time, from and to. A missing key throws and
				// lands in the catch below.
				JSONArray j = new JSONArray(response);
				for (int i = 0; i < j.length(); i++) {
					JSONObject jo = j.getJSONObject(i);
					JSONObject n = new JSONObject();
					n.put("id", jo.get("id"));
					n.put("status", jo.get("status"));
					n.put("time", jo.get("time"));
					n.put("from", jo.get("from"));
					n.put("to", jo.get("to"));
					n.put("shuv_duration", fr.duration);
					n.put("shuv_id", fr.shuvId);
					n.put("shuv_artist", fr.artist);
					n.put("shuv_cover_fn", fr.coverFileName);
					n.put("shuv_music_fn", fr.musicFileName);
					n.put("shuv_title", fr.title);
					n.put("shuv_licensed", fr.licensed);
					
					s.recordAssignment(n);
				}
			} catch (Exception e) {
				// A reply that is not the list of assignments is handled as no reply.
				handleResponse(null);
				return;
			}
			// Rebuilds the list from ShuvService stats so that the newly recorded assignments
			// appear.
			fr.listView.setAdapter(fr.buildAdapter());
		} else {
			new ShuvAlertDialog(fr.getActivity())
			.setMessage(fr.getString(R.string.unable_to_connect_server))
			.setSingleButton(fr.getString(R.string.close), null)
			.show();
		}
	}
}
