/*
 * Uploads the encoded recording and registers it with the web API in the background, then updates
 * the fragment on the main thread. doInBackground reuses the S3 client held by ShuvService or
 * requests temporary credentials first. It then puts the MP3 bytes as a publicly readable object
 * under a random-plus-title key and posts the key, title and duration, returning the response
 * body. A null or "error" result shows a connection alert. Otherwise onPostExecute parses the new
 * item, prepends it to the cached "recorded" list and calls onCompleted.
 */
package com.torledex.shuv;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;

import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;

import java.io.ByteArrayInputStream;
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

class UploadTask extends AsyncTask<Void, Void, String> {

	final RecordFragment fragment;
	
	UploadTask(RecordFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	protected String doInBackground(Void... params) {
		String response = null;

		try {
			
			// Credentials come from the "Prefs" settings; the stored password passes through
			// ShuvService.decryptAes before use.
			SharedPreferences settings = fragment.getActivity().getSharedPreferences("Prefs", Context.MODE_PRIVATE);
			String username = settings.getString("user", null);
			String password = settings.getString("pass", null);
			password = ShuvService.decryptAes(password);
			// A credential request is made only when ShuvService returns no client.
			AmazonS3Client client = ShuvService.getInstance().getS3Client();
			if (client == null) {

				HttpParams httpParameters = new BasicHttpParams();

				// Set the timeout in milliseconds until a connection is established.
				// The default value is zero, that means the timeout is not used.
				int timeoutConnection = 30000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				// Set the default socket timeout (SO_TIMEOUT)
				// in milliseconds which is the timeout for waiting for data.
				int timeoutSocket = 30000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

				DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
				HttpPost httppost = new HttpPost("https://www.voicenotes.example/api/");
				List <NameValuePair> nvps = new ArrayList <NameValuePair>();
				nvps.add(new BasicNameValuePair("command", "get_upload_creds"));
				nvps.add(new BasicNameValuePair("username", username));
				nvps.add(new BasicNameValuePair("password", password));
				nvps.add(new BasicNameValuePair("shuv_title", fragment.titleEdit.getText().toString()));
				httppost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
				HttpResponse postResponse = httpclient.execute(httppost);

				// A non-200 status returns null, which onPostExecute shows as a connection error.
				if (postResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					return null;
				}

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				postResponse.getEntity().writeTo(baos);
				// Decoded with the platform default charset.
				response = new String(baos.toByteArray());

				// A body starting with "error" is returned unchanged, and onPostExecute treats it
				// like null.
				if (response != null && !response.startsWith("error")) {

					// The body must be a JSON object with "key", "secret", "token" and "expires";
					// a missing field throws and ends in the catch below, returning null.
					JSONObject creds = new JSONObject(response);
					client = new AmazonS3Client(new BasicSessionCredentials(creds.getString("key"), creds.getString("secret"), creds.getString("token")));
					// The new client and its "expires" value are handed to ShuvService.
					ShuvService.getInstance().setS3Client(client, creds.getInt("expires"));

				} else {

					return response;

				}
			}

			// Streams only the first mp3Length bytes, the encoded part of the larger mp3Data
			// array, and the declared content length matches that count.
			ByteArrayInputStream bIn = new ByteArrayInputStream(fragment.mp3Data, 0, fragment.mp3Length);
			ObjectMetadata metadata = new ObjectMetadata();
			metadata.setContentLength(fragment.mp3Length);
			// The 16-character random prefix makes two uploads with the same title get different
			// keys.
			String shuvKey = fragment.randomString(16);
			String key = fragment.buildFileKey(shuvKey, fragment.titleEdit.getText().toString());
			PutObjectRequest object = new PutObjectRequest("music.voicenotes.example", key + ".mp3", bIn, metadata);
			// The object is stored with a public-read ACL.
			object.setCannedAcl(CannedAccessControlList.PublicRead);
			client.putObject(object);
			bIn.close();

			// now, make an API request to record the shuv..

			HttpParams httpParameters2 = new BasicHttpParams();

			// Set the timeout in milliseconds until a connection is established.
			// The default value is zero, that means the timeout is not used.
			int timeoutConnection = 30000;
			HttpConnectionParams.setConnectionTimeout(httpParameters2, timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT)
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 30000;
			HttpConnectionParams.setSoTimeout(httpParameters2, timeoutSocket);

			DefaultHttpClient httpclient2 = new DefaultHttpClient(httpParameters2);
			HttpPost httppost2 = new HttpPost("https://www.voicenotes.example/api/");
			List <NameValuePair> nvps2 = new ArrayList <NameValuePair>();
			nvps2.add(new BasicNameValuePair("command", "upload_shuv"));
			nvps2.add(new BasicNameValuePair("username", username));
			nvps2.add(new BasicNameValuePair("password", password));
			nvps2.add(new BasicNameValuePair("shuv_title", fragment.titleEdit.getText().toString()));
			nvps2.add(new BasicNameValuePair("shuv_key", key));
			// Whole seconds truncated at 88,200 bytes per second; 661,500 bytes, or 7.5 seconds,
			// is sent as 7.
			int duration = fragment.recordedLength / 88200;
			nvps2.add(new BasicNameValuePair("shuv_duration", String.valueOf(duration)));
			httppost2.setEntity(new UrlEncodedFormEntity(nvps2, "UTF-8"));
			HttpResponse postResponse2 = httpclient2.execute(httppost2);
			if (postResponse2.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
				postResponse2.getEntity().writeTo(baos2);
				// The body is returned unparsed; onPostExecute expects it to be a JSON object.
				return new String(baos2.toByteArray());
			} else {
				return null;
			}

		} catch (Exception e) {
			// Any exception, including a connect or read timeout after 30,000 ms, yields null.
			return null;
		}
	}

	@Override
	protected void onPostExecute(String response) {

		// The state returns to RECORDED whatever the outcome, so after a failure the same
		// recording can be submitted again.
		fragment.state = RecordFragment.RECORDED;
		fragment.defaultLayout.setVisibility(View.VISIBLE);
		fragment.progressLayout.setVisibility(View.GONE);

		if (response == null || response.startsWith("error")) {
			new ShuvAlertDialog(fragment.getActivity())
					.setMessage(fragment.getString(R.string.unable_to_connect_server))
					.setSingleButton(fragment.getString(R.string.close), null)
					.show();
		} else {
			try {
				// An unparseable body or a missing "recorded" array is rethrown unchecked on the
				// main thread.
				fragment.uploadedShuv = new JSONObject(response);
				JSONArray recorded = UserData.cachedResults.getJSONArray("recorded");
				// The returned array is stored back, since prepend replaces a non-empty array with
				// a new one.
				recorded = fragment.prepend(fragment.uploadedShuv, recorded);
				UserData.cachedResults.put("recorded", recorded);
				// Incremented once per successful upload.
				UserData.cachePage++;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			// With uploadedShuv now set, onCompleted reports success to the listener.
			fragment.onCompleted();
		}
	}

}
