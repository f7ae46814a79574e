/*
 * Posts an invite for the entered email address to the server in the background and reports the
 * outcome on the main thread with an alert. Credentials come from the "Prefs" shared preferences,
 * with the password passed through ShuvService.decryptAes, and the address is read from the
 * dialog's emailField. The progress dialog shown by InviteDialog is dismissed before either result
 * alert.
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

class SendInviteTask extends AsyncTask<Void, Void, String> {
	
	/**
	 * The invite dialog supplies the context and the email field, and is dismissed on success.
	 */
	final InviteDialog dialog;
	private final ShuvProgressDialog progressDialog;

	SendInviteTask(InviteDialog inviteDialog, ShuvProgressDialog progressDialog) {
		dialog = inviteDialog;
		this.progressDialog = progressDialog;
	}

	@Override
	protected String doInBackground(Void... params) {
	    return sendInviteRequest(params);
	}

	@Override
	protected void onPostExecute(String result) {
		handleInviteResponse(result);
	}

	protected String sendInviteRequest(Void... params) {
		try {			
		    HttpParams httpParams = new BasicHttpParams();
		    HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
		    // 30-second connect and read timeouts; hitting either falls into the catch and returns
		    // null.
		    HttpConnectionParams.setSoTimeout(httpParams, 30000);
		    DefaultHttpClient client = new DefaultHttpClient(httpParams);		    
		    HttpPost post = new HttpPost("https://www.app.example/api/");
		    SharedPreferences settings = dialog.getContext().getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		    String username = settings.getString("user", null);
		    String password = ShuvService.decryptAes(settings.getString("pass", null));
		    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
		    nameValuePairs.add(new BasicNameValuePair("command", "invite"));            
		    nameValuePairs.add(new BasicNameValuePair("username", username));
		    nameValuePairs.add(new BasicNameValuePair("password", password));
		    // Read when the request is built, after InviteDialog.sendInvite has checked that the
		    // field is not empty.
		    nameValuePairs.add(new BasicNameValuePair("email", dialog.emailField.getText().toString()));				    				  		    
		    post.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));		    		    
		    HttpResponse response = client.execute(post);			    
		    // Only HTTP 200 returns the body, decoded with the platform default charset; other
		    // statuses and any exception give null.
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
	
	protected void handleInviteResponse(String result) {
		try {			
			// Exceptions from dismissing are ignored, so an alert is still shown.
			progressDialog.dismiss();
		} catch (Exception e) {
		}
		// Success needs the body to be exactly "success"; the invite dialog then closes, which
		// also hides the keyboard. On any other result it stays open with the entered address.
		if (result != null && result.equals("success")) {
			new ShuvAlertDialog(dialog.getContext())
				.setMessage(dialog.getContext().getString(R.string.invite_sent))
				.setSingleButton(dialog.getContext().getString(R.string.close), null)
				.show();
			dialog.dismiss();
		} else {		
			new ShuvAlertDialog(dialog.getContext())
				.setMessage(dialog.getContext().getString(R.string.couldnt_send_invite))
				.setSingleButton(dialog.getContext().getString(R.string.close), null)
				.show();
		}		    	
	}
}
