/*
 * Assigns the pending item as a ringtone on the server for a target and type, then records the
 * resulting assignments locally. doInBackground posts the assign command with the stored
 * credentials and returns the reply body, or null on any exception or a status other than 200.
 * showResult expects a JSON array. It merges each element's id, status, time, from and to with
 * fields of pendingItem and passes the result to ShuvService.recordAssignment, then shows a
 * success dialog. Any other reply shows the server error dialog, and pendingItem ends up cleared
 * on every path.
 */
package com.torledex.shuv;

import android.content.Context;
import android.content.SharedPreferences;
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

class LibraryAssignRingtoneTask extends AsyncTask<Void, Void, String> {
	
	final UserData fragment;
	/**
	 * target and type are held as StringBuilders and read with toString() only when the request is
	 * built, so their contents at that moment are sent.
	 */
	private final StringBuilder target;
	private final StringBuilder type;
	private final ShuvProgressDialog progressDialog;
	
	LibraryAssignRingtoneTask(UserData fragment, StringBuilder target, StringBuilder type, ShuvProgressDialog progressDialog) {
		this.fragment = fragment;
		this.target = target;
		this.type = type;
		this.progressDialog = progressDialog;
	}
	
	@Override
    protected String doInBackground(Void... args) {
    	String result = null;
		try {
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
			HttpConnectionParams.setSoTimeout(httpParameters, 30000);
			DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
			HttpPost httpPost = new HttpPost("https://www.media-host.example/api/");
	
			SharedPreferences pref = fragment.getActivity().getSharedPreferences("Prefs", Context.MODE_PRIVATE);
			String user = pref.getString("user", null);
			String pass = ShuvService.decryptAes(pref.getString("pass", null));
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("command", "assign_ringtone"));
			nameValuePairs.add(new BasicNameValuePair("username", user));
			nameValuePairs.add(new BasicNameValuePair("password", pass));
			nameValuePairs.add(new BasicNameValuePair("assign_target", target.toString()));
			nameValuePairs.add(new BasicNameValuePair("assign_type", type.toString()));
			// pendingItem is read on the background thread and must still be set when this runs.
			nameValuePairs.add(new BasicNameValuePair("assign_shuv", fragment.pendingItem.getString("id")));
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
	
			HttpResponse httpResponse = httpClient.execute(httpPost);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();				
				httpResponse.getEntity().writeTo(byteArrayOutputStream);
				result = new String(byteArrayOutputStream.toByteArray());
			}
		} catch (Exception e) {}
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        showResult(result);
    }

    protected void showResult(String response) {
    	try {
			// Dismissal failures are ignored so the result is still handled; on the parse-failure
			// path this runs a second time for an already dismissed dialog.
			progressDialog.dismiss();
		} catch (Exception ignore) {}
		if (response != null && !response.startsWith("error")) {
	    	try {
	    		ShuvService shuv = ShuvService.getInstance();
	    		JSONArray data = new JSONArray(response);
	    		for (int i = 0; i < data.length(); i++) {
	    			JSONObject result = data.getJSONObject(i);
	    			JSONObject assignment = new JSONObject();
	    			// Each record is built from the server's per-assignment fields plus a copy of
	    			// the item's fields under shuv_ keys, so it can be shown without looking the
	    			// item up again.
	    			assignment.put("id", result.get("id"));
	    			assignment.put("status", result.get("status"));
	    			assignment.put("time", result.get("time"));
	    			assignment.put("from", result.get("from"));
	    			assignment.put("to", result.get("to"));
	    			assignment.put("shuv_duration", fragment.pendingItem.get("duration"));
	    			assignment.put("shuv_id", fragment.pendingItem.get("id"));
	    			assignment.put("shuv_artist", fragment.pendingItem.get("artist"));
	    			// Item keys are renamed here: c_fn becomes shuv_cover_fn, m_fn becomes
	    			// shuv_music_fn, and the other item fields likewise gain the shuv_ prefix.
	    			assignment.put("shuv_cover_fn", fragment.pendingItem.get("c_fn"));
	    			assignment.put("shuv_music_fn", fragment.pendingItem.get("m_fn"));
	    			assignment.put("shuv_title", fragment.pendingItem.get("title"));
	    			assignment.put("shuv_licensed", fragment.pendingItem.get("licensed"));
	    			shuv.recordAssignment(assignment);
	    		}
	    	} catch (Exception e) {
	    		// A reply that is not the list of assignments is handled as no reply.
	    		showResult(null);
	    		// Returning skips the success dialog. The recursive call has already shown the
	    		// error and cleared pendingItem, but elements before the failing one stay
	    		// recorded.
	    		return;
	    	}
    		new ShuvAlertDialog(fragment.getActivity())
	    		.setMessage(fragment.getString(R.string.assignment_success_2))
	    		.setSingleButton(fragment.getString(R.string.close), null)
	    		.show();
    	} else {
    		new ShuvAlertDialog(fragment.getActivity())
    			.setMessage(fragment.getString(R.string.unable_to_connect_server))
    			.setSingleButton(fragment.getString(R.string.close), null)
    			.show();
    	}
		// Reached on both the success and the error branch, so the item cannot be reused by a
		// later action.
		fragment.pendingItem = null;
    }
	
}
