/*
 * Downloads the signed-in user's square profile picture from the Graph API with the session's
 * access token, off the UI thread. Back on the UI thread it closes the wait dialog and, on
 * success, opens Signup for a result with the user's names, email when present and the image
 * bytes; on failure it shows a connection error over Login. The Login activity is reached through
 * userCallback and its sessionCallback.
 */
package com.torledex.shuv;

import android.content.Intent;
import android.os.AsyncTask;

import com.facebook.Session;
import com.facebook.model.GraphUser;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

class ProfilePictureTask extends AsyncTask<Void, Void, byte[]> {
  private final ShuvProgressDialog progressDialog;
  private final Session session;
  private final GraphUser user;
  final FacebookUserCallback userCallback;

  ProfilePictureTask(FacebookUserCallback userCallback, Session session, ShuvProgressDialog progressDialog,
      GraphUser user) {
    this.userCallback = userCallback;
    this.session = session;
    this.progressDialog = progressDialog;
    this.user = user;
  }

  @Override
  protected byte[] doInBackground(Void... args) {
    return downloadPicture(args);
  }

  @Override
  protected void onPostExecute(byte[] result) {
    onPictureDownloaded(result);
  }

  protected byte[] downloadPicture(Void... args) {
    try {
      HttpParams param = new BasicHttpParams();
      HttpConnectionParams.setConnectionTimeout(param, 30000);
      // Same 30000 ms connect and read limits as the service calls; a timeout yields null.
      HttpConnectionParams.setSoTimeout(param, 30000);

      HttpResponse response = new DefaultHttpClient(param).execute(new HttpGet(String.format(
          "https://graph.facebook.com/me/picture?type=square&access_token=%s",
          URLEncoder.encode(session.getAccessToken()))));

      if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        response.getEntity().writeTo(outputStream);

        // The whole image is held in memory and later sent as the Photo extra.
        return outputStream.toByteArray();
      } else {
        return null;
      }
    } catch (Exception e) {
      // Any exception becomes null, which takes the error branch below.
      return null;
    }
  }

  protected void onPictureDownloaded(byte[] result) {
    try { progressDialog.dismiss(); } catch (Exception ignored) {}

    // If the download fails, the dialog is closed, Signup is not opened and the failure is shown.
    if (result != null) {
      // Transfer user details to Signup activity
      Intent intent = new Intent(userCallback.sessionCallback.login, Signup.class);
      intent.putExtra("First Name", user.getFirstName());
      intent.putExtra("Last Name", user.getLastName());
      Object email = user.getProperty("email");
      // When the user has no email property the Email extra is left out.
      if (email != null) {
        intent.putExtra("Email", email.toString());
      }
      intent.putExtra("Photo", result);
      // Request code 1 comes back to Login with Signup's result.
      userCallback.sessionCallback.login.startActivityForResult(intent, 1);
    } else {
      Login login = userCallback.sessionCallback.login;
      new ShuvAlertDialog(login).setMessage(login.getString(R.string.unable_to_connect_server))
          .setSingleButton(login.getString(R.string.close), null).show();
    }
  }
}
