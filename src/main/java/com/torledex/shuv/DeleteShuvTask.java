/*
 * Deletes the pending item on the server in the background, then updates the local cache on the UI
 * thread. doInBackground posts a delete command with the stored user name and decrypted password
 * and returns the reply body; any exception or a status other than 200 gives null. showResult
 * treats null or a reply starting with "error" as failure and shows a server error. On success it
 * removes the item from the current tab's cached array, tells ShuvService to delete it and
 * rebuilds the list adapter. pendingItem is cleared on both paths.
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

class DeleteShuvTask extends AsyncTask<Void, Void, String> {
	
	final ConfirmDeleteListener listener;
	private final ShuvProgressDialog progressDialog;
	
	DeleteShuvTask(ConfirmDeleteListener listener, ShuvProgressDialog progressDialog) {
		this.listener = listener;
		this.progressDialog = progressDialog;
	}
	
	@Override
    protected String doInBackground(Void... args) {
    	String result = null;
		try {
			HttpParams httpParameters = new BasicHttpParams();
			// Connect and read each time out after 30 seconds, so an unreachable server ends as a
			// null result instead of a task that never finishes.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
			HttpConnectionParams.setSoTimeout(httpParameters, 30000);
			DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
			HttpPost httpPost = new HttpPost("https://www.media-host.example/api/");
	
			SharedPreferences pref = listener.parent.fragment.getActivity().getSharedPreferences("Prefs", Context.MODE_PRIVATE);
			String user = pref.getString("user", null);
			String pass = ShuvService.decryptAes(pref.getString("pass", null));
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("command", "delete_shuv"));
			nameValuePairs.add(new BasicNameValuePair("username", user));
			nameValuePairs.add(new BasicNameValuePair("password", pass));
			// pendingItem is read on the background thread, so it must stay set until this request
			// has been built.
			nameValuePairs.add(new BasicNameValuePair("shuv_id", listener.parent.fragment.pendingItem.getString("id")));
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
			// Dismissing can throw if the activity has gone away; the exception is ignored so the
			// result is still applied.
			progressDialog.dismiss();
		} catch (Exception ignore) {}
		if (response != null && !response.startsWith("error")) {
			UserData.cachePage--;
			try {
				JSONArray data = UserData.cachedResults.getJSONArray(UserData.tabKeys[listener.parent.fragment.tabIndex]);
				JSONArray newData = new JSONArray();
				for (int i = 0; i < data.length(); i++) {
					JSONObject item = data.getJSONObject(i);
					// Comparison is by identity: only the exact object held in pendingItem is
					// dropped, so that object must come from this same cached array. An equal copy
					// would stay in the list.
					if (item != listener.parent.fragment.pendingItem) {
						newData.put(item);
					}
				}
				UserData.cachedResults.put(UserData.tabKeys[listener.parent.fragment.tabIndex], newData);
				ShuvService.getInstance().deleteShuv(listener.parent.fragment.pendingItem.getString("id"));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}		
			// A fresh adapter is built so the list redraws from the trimmed cached array.
			listener.parent.fragment.list.setAdapter(listener.parent.fragment.buildAdapter());
    	} else {
    		new ShuvAlertDialog(listener.parent.fragment.getActivity())
    			.setMessage(listener.parent.fragment.getString(R.string.unable_to_connect_server))
    			.setSingleButton(listener.parent.fragment.getString(R.string.close), null)
    			.show();
    	}
		// Cleared on success and on failure, so a later delete, share or assign cannot act on this
		// item again.
		listener.parent.fragment.pendingItem = null;
    }
	
}
