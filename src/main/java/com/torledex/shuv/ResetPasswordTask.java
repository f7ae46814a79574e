/*
 * Asks the service to reset the password for the username typed on Login, off the UI thread, then
 * reports the outcome in an alert. sendResetRequest posts the reset command with only the username
 * and returns the reply body, or null on a non-200 status or any exception; onResetResult closes
 * the progress dialog and chooses the message.
 */
package com.torledex.shuv;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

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

class ResetPasswordTask extends AsyncTask<Void, Void, String> {
  private final ShuvProgressDialog progressDialog;
  final Login login;

  ResetPasswordTask(Login login, ShuvProgressDialog progressDialog) {
    this.login = login;
    this.progressDialog = progressDialog;
  }

  @Override
  protected String doInBackground(Void... args) {
    return sendResetRequest(args);
  }

  @Override
  protected void onPostExecute(String result) {
    onResetResult(result);
  }

  protected String sendResetRequest(Void... args) {
    try {
      // Setup HTTP client
      HttpParams httpParams = new BasicHttpParams();
      HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
      // Connect and read each time out after 30000 ms, which lands in the catch and returns null.
      HttpConnectionParams.setSoTimeout(httpParams, 30000);
      DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
      HttpPost httpPost = new HttpPost("https://www.service.example/api/");

      // Add parameters
      List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
      nameValuePairs.add(new BasicNameValuePair("command", "reset_pwd"));
      // Normalised as in LoginTask: lower-cased with the US locale and trimmed.
      nameValuePairs.add(new BasicNameValuePair("username", login.userField.getText().toString().toLowerCase(Locale.US).trim()));
      httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

      // Send request
      HttpResponse httpResponse = httpClient.execute(httpPost);

      // Retrieve response
      if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        httpResponse.getEntity().writeTo(outputStream);
        // Decoded with the platform default charset; an empty body stays an empty string and
        // counts as success below.
        return new String(outputStream.toByteArray());
      } else {
        return null;
      }
    } catch (Exception e) {
      return null;
    }
  }

  protected void onResetResult(String result) {
    // Dismiss errors are swallowed so a dialog whose window is gone cannot block showing the
    // result.
    try { progressDialog.dismiss(); } catch (Exception ignored) {}

    // Null and any reply beginning with error share the connection message; every other body, even
    // an empty one, shows the reset message.
    if (result == null || result.startsWith("error")) {
      // Show server error
      ShuvAlertDialog alertDlg = new ShuvAlertDialog(login);
      alertDlg.setMessage(login.getString(R.string.unable_to_connect_server));
      alertDlg.setSingleButton(login.getString(R.string.close), null);
      alertDlg.show();
    } else {
      // Show success message
      ShuvAlertDialog alertDlg = new ShuvAlertDialog(login);
      alertDlg.setMessage(login.getString(R.string.password_reset_msg));
      alertDlg.setSingleButton(login.getString(R.string.close), null);
      alertDlg.show();
    }
  }
}
