/*
 * Sends a logout request to the server on a background thread and, back on the main thread, signs
 * the fragment out if the reply body is exactly "success". Credentials come from the "Prefs"
 * shared preferences, with the stored password passed through ShuvService.decryptAes. The progress
 * dialog from LogoutClickListener is dismissed first in every case.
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
import org.apache.http.protocol.HTTP;

class LogoutTask extends AsyncTask<Void, Void, String> {
	
	/**
	 * Gives access to the chat fragment for preferences, strings and signOut.
	 */
	final LogoutClickListener listener;
	private final ShuvProgressDialog progressDialog;

	LogoutTask(LogoutClickListener logoutClickListener, ShuvProgressDialog progressDialog) {
	    listener = logoutClickListener;
		this.progressDialog = progressDialog;
	}

	@Override
	protected String doInBackground(Void... params) {
	    return sendLogoutRequest(params);
	}

	@Override
	protected void onPostExecute(String result) {
		handleLogoutResponse(result);
	}

	protected String sendLogoutRequest(Void... params) {
		try {			
		    HttpParams httpParams = new BasicHttpParams();
		    // 30000 ms each for connecting and for waiting on data; hitting either ends in the
		    // catch and returns null.
		    HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
		    HttpConnectionParams.setSoTimeout(httpParams, 30000);
		    DefaultHttpClient client = new DefaultHttpClient(httpParams);		    
		    HttpPost post = new HttpPost("https://www.app.example/api/");
		    SharedPreferences settings = listener.fragment.getActivity().getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		    String username = settings.getString("user", null);
		    String password = ShuvService.decryptAes(settings.getString("pass", null));
		    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		    nameValuePairs.add(new BasicNameValuePair("command", "logout"));            
		    nameValuePairs.add(new BasicNameValuePair("username", username));
		    nameValuePairs.add(new BasicNameValuePair("password", password));		   		    
		    post.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));		    		    
		    HttpResponse response = client.execute(post);			    
		    // Only HTTP 200 returns the body, decoded with the platform default charset; any other
		    // status or any exception returns null, which the handler treats as failure.
		    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
		    	ByteArrayOutputStream ostream = new ByteArrayOutputStream();
		    	response.getEntity().writeTo(ostream);		    		
		    	return new String(ostream.toByteArray());
		    } else {
		    	return null;
		    }
		} catch (Exception e) {
		    return null;
		}
	}
	
	protected void handleLogoutResponse(String result) {
		try {			
			// Exceptions from dismissing are ignored, so the result is still handled.
			progressDialog.dismiss();
		} catch (Exception e) {
		}
		// Null and any body other than "success" both show the same couldn't-logout alert and
		// leave the user signed in.
		if (result != null && result.equals("success")) {
			listener.fragment.signOut();				
		} else {		
			new ShuvAlertDialog(listener.fragment.getActivity())
				.setMessage(listener.fragment.getString(R.string.couldnt_logout))
				.setSingleButton(listener.fragment.getString(R.string.close), null)
				.show();
		}	    	
	}
}
