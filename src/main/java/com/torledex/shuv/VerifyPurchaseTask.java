/*
 * Confirms an in-app purchase with the app's server off the UI thread. doInBackground posts the
 * stored user name, decrypted password, order id and purchase token as a form. onPostExecute
 * closes the progress dialog and acts on the reply. A body of exactly success clears the stored
 * pending order, marks the subscription valid in ShuvService and broadcasts the new state; any
 * other outcome shows a connection alert.
 */
package com.torledex.shuv;

import android.content.Context;
import android.content.Intent;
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

class VerifyPurchaseTask extends AsyncTask<Void, Void, String> {
	
	final Container container;
	private final String orderId;
	private final String purchaseToken;
	private final ShuvProgressDialog progressDialog;

	VerifyPurchaseTask(Container container, String orderId, String purchaseToken, ShuvProgressDialog progressDialog) {
		this.container = container;
		this.orderId = orderId;
		this.purchaseToken = purchaseToken;
		this.progressDialog = progressDialog;
	}

	@Override
	protected String doInBackground(Void... params) {
		return requestVerification(params);
	}

	@Override
	protected void onPostExecute(String result) {
		handleVerificationResponse(result);
	}

	protected String requestVerification(Void... params) {
		String response = null;
		try {
			HttpParams httpParams = new BasicHttpParams();
			// The connect and read timeouts are 30 seconds each.
			HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
			HttpConnectionParams.setSoTimeout(httpParams, 30000);
			DefaultHttpClient httpclient = new DefaultHttpClient(httpParams);
			HttpPost httppost = new HttpPost("https://www.app-server.example/api/");
			SharedPreferences pref = container.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
			String user = pref.getString("user", null);
			String pass = ShuvService.decryptAes(pref.getString("pass", null));
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("command", "verifyiab"));
			pairs.add(new BasicNameValuePair("username", user));
			pairs.add(new BasicNameValuePair("password", pass));
			pairs.add(new BasicNameValuePair("order_id", orderId));
			pairs.add(new BasicNameValuePair("purchase_token", purchaseToken));
			pairs.add(new BasicNameValuePair("iab_version", "2"));
			httppost.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
			HttpResponse httpResponse = httpclient.execute(httppost);
			// Only a 200 reply yields a body. Other statuses, timeouts and any exception all leave
			// response null, which handleVerificationResponse treats as failure.
			if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				httpResponse.getEntity().writeTo(os);
				// Decoded with the platform default charset.
				response = new String(os.toByteArray());
			}
		} catch(Exception e) {}
		
		return response;
	}

	protected void handleVerificationResponse(String response) {
		try {
			// Any exception from dismiss is ignored so that the reply below is still handled.
			progressDialog.dismiss();
		} catch(Exception e) {}
		if(response != null && response.equals("success")) {
			SharedPreferences pref = container.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
			String user = pref.getString("user", null);
			SharedPreferences.Editor editor = pref.edit();
			// Pending purchase keys are per user; for example, user bob uses bob_order_id and
			// bob_purchase_token. commit writes the removal before the service is told.
			editor.remove(user + "_order_id");
			editor.remove(user + "_purchase_token");
			editor.commit();
			
			ShuvService.getInstance().setSubscriptionValid();
			
			// Sent on the same SHUV_SERV_NOT action the dialogs' receivers listen on; they ignore
			// the SubscriptionState type.
			Intent intent = new Intent("SHUV_SERV_NOT");
			intent.putExtra("Type", "SubscriptionState");
			intent.putExtra("Valid", true);
			container.sendBroadcast(intent);
		} else {
			new ShuvAlertDialog(container).setMessage(container.getString(R.string.unable_to_connect_server)).setSingleButton(container.getString(R.string.close), null).show();;
		}
	}
}
