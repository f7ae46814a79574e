/*
 * Uploads the fragment's pending photo as a JPEG to Amazon S3, then starts a call that carries a
 * header naming the upload. doInBackground reuses ShuvService's cached S3 client, or first asks
 * the server for temporary session credentials and caches a new client. It stores a random
 * 16-character headerPrefix on the fragment, which becomes both the object key and the first
 * header field. onUploadResult runs on the UI thread and clears pendingPhoto. It then either
 * starts the call through ShuvService or re-enables VoIP and reports a failure.
 */
package com.torledex.shuv;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;

import java.io.ByteArrayInputStream;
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
import org.json.JSONObject;

class UploadImageTask extends AsyncTask<Void, Void, String> {

	final ConversationFragment fragment;
	private final ShuvProgressDialog progressDialog;

	UploadImageTask(ConversationFragment parent, ShuvProgressDialog progressDialog) {
		fragment = parent;
		this.progressDialog = progressDialog;
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			SharedPreferences sharedPref = fragment.getActivity().getSharedPreferences("Prefs",
					Context.MODE_PRIVATE);
			String user = sharedPref.getString("user", null);
			String pass = sharedPref.getString("pass", null);
			pass = ShuvService.decryptAes(pass);

			// no cached client: fetch temporary upload credentials first
			AmazonS3Client s3 = ShuvService.getInstance().getS3Client();
			if (s3 == null) {
				HttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, 1000 * 30);
				HttpConnectionParams.setSoTimeout(httpParams, 1000 * 30);
				HttpClient httpClient = new DefaultHttpClient(httpParams);
				HttpPost httpPost = new HttpPost("https://www.service.example/api/");

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("command", "get_upload_creds"));
				nameValuePairs.add(new BasicNameValuePair("username", user));
				nameValuePairs.add(new BasicNameValuePair("password", pass));
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

				HttpResponse response = httpClient.execute(httpPost);
				// A non-200 status gives up at once with null.
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					return null;
				}
				HttpEntity entity = response.getEntity();

				ByteArrayOutputStream os = new ByteArrayOutputStream();
				entity.writeTo(os);
				String api_response = new String(os.toByteArray());

				if (api_response == null) {
					return null;
				}
				// An error reply is returned unchanged, so no upload is tried, and onUploadResult
				// treats it as a failure, as it does null.
				if (!api_response.startsWith("error")) {
					JSONObject responseObj = new JSONObject(api_response);
					s3 = new AmazonS3Client(new BasicSessionCredentials(responseObj.getString("key"),
							responseObj.getString("secret"), responseObj.getString("token")));

					// Caches the client for later uploads, together with the expires value from
					// the reply.
					ShuvService.getInstance().setS3Client(s3, responseObj.getInt("expires"));
				} else {
					return api_response;
				}
			}

			// Stored on the fragment because onUploadResult and RetryImageClickListener build the
			// call header from it.
			fragment.headerPrefix = ShuvService.getInstance().randomAlphanumeric(16);

			ByteArrayOutputStream bs = new ByteArrayOutputStream(32000);
			// Uses JPEG quality 50. The 32000-byte figure only sets the buffer's starting size,
			// and the buffer grows for larger images.
			fragment.pendingPhoto.compress(Bitmap.CompressFormat.JPEG, 50, bs);
			ByteArrayInputStream is = new ByteArrayInputStream(bs.toByteArray());

			ObjectMetadata metadata = new ObjectMetadata();
			// Declares the exact size of the compressed bytes for the upload.
			metadata.setContentLength(bs.size());
			PutObjectRequest por = new PutObjectRequest("temp.service.example", fragment.headerPrefix + ".jpg",
					is, metadata);
			// The uploaded object is made publicly readable.
			por.setCannedAcl(CannedAccessControlList.PublicRead);
			s3.putObject(por);

			is.close();
			bs.close();

			return "success";
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(String api_response) {
		onUploadResult(api_response);
	}

	protected void onUploadResult(String api_response) {
		try {
			progressDialog.dismiss();
		} catch (Exception e) {
		}

		// Cleared on every result, so a later upload needs a newly set photo.
		fragment.pendingPhoto = null;

		if (api_response != null && !api_response.startsWith("error")) {
			try {
				// Copies the conversation's number and name into the fields that ChatReceiver's
				// image dialogs and RetryImageClickListener read.
				fragment.contactNumber = fragment.phoneNumber;
				fragment.contactFullName = fragment.displayName;

				Intent callIntent = new Intent(fragment.getActivity(), ShuvService.class);
				callIntent.putExtra("VoiplessCall", true);
				callIntent.putExtra("No", fragment.contactNumber);
				// The header joins four fields with |. A prefix of a1b2c3d4e5f6g7h8, m_fn x.mp3,
				// licensed 1 and id 42 give a1b2c3d4e5f6g7h8|x.mp3|1|42. If accountInfo lacks any
				// of these keys, this line throws.
				callIntent.putExtra("ImageHeader", String.format("%s|%s|%d|%s", fragment.headerPrefix,
						fragment.accountInfo.getString("m_fn"), fragment.accountInfo.getInt("licensed"),
						fragment.accountInfo.getString("id")));

				fragment.getActivity().startService(callIntent);
			} catch (Exception e) {
				// JSON errors from accountInfo are rethrown unchecked rather than shown in a
				// dialog.
				throw new RuntimeException(e);
			}
		} else {
			// No picture call is started on this path, so VoIP is switched back on before the
			// error dialog.
			ShuvService.getInstance().setVoipDisabled(false);
			new ShuvAlertDialog(fragment.getActivity()).setMessage(
					fragment.getString(R.string.unable_to_connect_server)).setSingleButton(
					fragment.getString(R.string.close), null).show();
		}
	}

}
