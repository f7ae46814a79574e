/*
 * Sends a sign_up request built from the Signup activity's fields on a background thread, then
 * acts on the plain-text reply on the UI thread. The reply "success" stores the username, the
 * password (through ShuvService.encryptAes) and the display name in the Prefs preferences. It also
 * saves any Photo bytes from the launching intent and finishes with RESULT_OK. A null reply shows
 * a connection error, and each known error string shows its own alert.
 */
package com.torledex.shuv;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

class SignupTask extends AsyncTask<Void, Void, String> {
	private final ShuvProgressDialog progressDialog;
	private final String phone;
	final Signup signup;

	SignupTask(Signup signup, String phone, ShuvProgressDialog progressDialog) {
		this.signup = signup;
		this.phone = phone;
		this.progressDialog = progressDialog;
	}

	@Override
	protected String doInBackground(Void... arguments) {
		return submitSignup(arguments);
	}

	@Override
	protected void onPostExecute(String result) {
		handleSignupResult(result);
	}

	/**
	 * Returns the body only for HTTP 200. Another status, a 30-second connect or read timeout, or
	 * any exception gives null.
	 */
	protected String submitSignup(Void... arguments) {
		String result;
		try {
			HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
			HttpConnectionParams.setSoTimeout(httpParams, 30000);
			HttpClient httpClient = new DefaultHttpClient(httpParams);

			HttpPost post = new HttpPost("https://www.api-host.example/api/");
			List<NameValuePair> formParams = new ArrayList<NameValuePair>();
			formParams.add(new BasicNameValuePair("command", "sign_up"));
			// The username is lowercased with the US locale and trimmed, and the password is
			// trimmed. handleSignupResult stores both in the same form, so the saved login matches
			// what the server received.
			formParams.add(new BasicNameValuePair("username", signup.userField.getText().toString().toLowerCase(Locale.US).trim()));
			formParams.add(new BasicNameValuePair("password", signup.pass1Field.getText().toString().trim()));
			// The email and both names are sent untrimmed.
			formParams.add(new BasicNameValuePair("email", signup.emailField.getText().toString()));
			formParams.add(new BasicNameValuePair("phone", phone));
			formParams.add(new BasicNameValuePair("firstname", signup.firstNameField.getText().toString()));
			formParams.add(new BasicNameValuePair("lastname", signup.lastNameField.getText().toString()));
			post.setEntity(new UrlEncodedFormEntity(formParams, HTTP.UTF_8));

			HttpResponse response = httpClient.execute(post);
			StatusLine statusLine = response.getStatusLine();
			if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				response.getEntity().writeTo(out);
				result = new String(out.toByteArray());
			} else {
				result = null;
			}
		} catch (Exception ex) {
			result = null;
		}
		return result;
	}

	protected void handleSignupResult(String result) {
		try {
			progressDialog.dismiss();
		} catch (Exception ex) {}

		// Null covers every failure in submitSignup. A reply starting with "error" is not folded
		// into this case but matched against the strings below.
		if (result == null) {
			new ShuvAlertDialog(signup)
					.setMessage(signup.getString(R.string.unable_to_connect_server))
					.setSingleButton(signup.getString(R.string.close), null)
					.show();
		} else {
			if (result.equals("success")) {
				SharedPreferences prefs = signup.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("user", signup.userField.getText().toString().toLowerCase(Locale.US).trim());
				editor.putString("pass", ShuvService.encryptAes(signup.pass1Field.getText().toString().trim()));
				// The name is joined with one space, so an empty last name leaves a trailing
				// space.
				editor.putString("name", signup.firstNameField.getText() + " " + signup.lastNameField.getText());
				// commit writes synchronously, before the photo file is named from the stored
				// user.
				editor.commit();

				byte[] photoBytes = signup.getIntent().getByteArrayExtra("Photo");

				if (photoBytes != null) {
					// The file goes into the app's private files directory, named after the user.
					// For example, user "sam" gives sam_photo.
					try (FileOutputStream out = signup.openFileOutput(prefs.getString("user", null) + "_photo", Context.MODE_PRIVATE)) {
						out.write(photoBytes);
					} catch (Exception ex) {
						// The account is made; a photo that can't be kept is left out.
					}
				}

				// The activity finishes only on success; on every error reply it stays open for
				// another try.
				signup.setResult(Activity.RESULT_OK);
				signup.finish();
			} else {
				if (result.equals("error_username_already_taken")) {
					new ShuvAlertDialog(signup)
							.setMessage(signup.getString(R.string.phone_taken))
							.setSingleButton(signup.getString(R.string.close), null)
							.show();
				} else if (result.equals("error_email_already_used")) {
					new ShuvAlertDialog(signup)
							.setMessage(signup.getString(R.string.email_used))
							.setSingleButton(signup.getString(R.string.close), null)
							.show();
				} else if (result.equals("error_username_invalid")) {
					new ShuvAlertDialog(signup)
							.setMessage(signup.getString(R.string.phone_invalid))
							.setSingleButton(signup.getString(R.string.close), null)
							.show();
				} else if (result.equals("error_email_invalid")) {
					new ShuvAlertDialog(signup)
							.setMessage(signup.getString(R.string.invalid_email))
							.setSingleButton(signup.getString(R.string.close), null)
							.show();
				} else {
					// Any other reply, including an unlisted error string, shows the generic
					// could-not-create-user alert.
					new ShuvAlertDialog(signup)
							.setMessage(signup.getString(R.string.couldnt_create_user))
							.setSingleButton(signup.getString(R.string.close), null)
							.show();
				}
			}
		}
	}
}
