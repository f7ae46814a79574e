/*
 * Sends the typed username and password to the service off the UI thread and acts on the text
 * reply back on it. sendLoginRequest turns any exception or non-200 status into null, and
 * onLoginResult closes the constructor's progress dialog and picks one of four outcomes. A reply
 * starting with success saves the credentials and name to preferences, records each listed blocked
 * number in the Phonebook table and finishes Login with RESULT_OK; the other outcomes each show an
 * alert.
 */
package com.torledex.shuv;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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

class LoginTask extends AsyncTask<Void, Void, String> {
  private final ShuvProgressDialog progressDialog;
  final Login login;

  LoginTask(Login login, ShuvProgressDialog progressDialog) {
    this.login = login;
    this.progressDialog = progressDialog;
  }

  @Override
  protected String doInBackground(Void... args) {
    return sendLoginRequest(args);
  }

  @Override
  protected void onPostExecute(String result) {
    onLoginResult(result);
  }

  protected String sendLoginRequest(Void... args) {
    try {
      // Setup HTTP client
      HttpParams httpParams = new BasicHttpParams();
      // Connect and read both time out after 30000 ms, ending in the catch below with a null
      // result.
      HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
      HttpConnectionParams.setSoTimeout(httpParams, 30000);
      DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
      HttpPost httpPost = new HttpPost("https://www.service.example/api/");

      // Add parameters
      List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
      nameValuePairs.add(new BasicNameValuePair("command", "login"));
      // Lower-cased with the US locale and trimmed; the same form is saved to preferences on
      // success.
      nameValuePairs.add(new BasicNameValuePair("username", login.userField.getText().toString().toLowerCase(Locale.US).trim()));
      // The password is only trimmed, so its case is kept.
      nameValuePairs.add(new BasicNameValuePair("password", login.passField.getText().toString().trim()));
      nameValuePairs.add(new BasicNameValuePair("include_blocked", "yes"));
      httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

      // Send request
      HttpResponse httpResponse = httpClient.execute(httpPost);

      // Retrieve response
      if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        httpResponse.getEntity().writeTo(outputStream);
        // Decoded with the platform default charset; an empty body becomes an empty string, which
        // reaches the credential-error branch.
        return new String(outputStream.toByteArray());
      } else {
        return null;
      }
    } catch (Exception e) {
      // Timeouts, I/O errors and any other exception all end as null, shown as a connection error.
      return null;
    }
  }

  protected void onLoginResult(String result) {
    // Dismiss progress dialog
    try { progressDialog.dismiss(); } catch (Exception ignored) {}

    if (result == null) {
      // Show server error
      ShuvAlertDialog alertDlg = new ShuvAlertDialog(login);
      alertDlg.setMessage(login.getString(R.string.unable_to_connect_server));
      alertDlg.setSingleButton(login.getString(R.string.close), null);
      alertDlg.show();
    } else if (result.startsWith("success")) {
      // The response is pipe-separated: fields[0] starts with "success", fields[1] is the name, and
      // fields[2] onward are blocked numbers. "success|Ann|" gives only two elements, so the loop
      // does not run.
      String[] fields = result.split("\\|");

      // Save credentials to preferences
      SharedPreferences.Editor editor = login.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit();
      editor.putString("user", login.userField.getText().toString().toLowerCase(Locale.US).trim());
      editor.putString("pass", ShuvService.encryptAes(login.passField.getText().toString().trim()));
      // Needs a name after the first pipe, as in success|Ann.
      editor.putString("name", fields[1]);
      // commit writes synchronously, so the values are stored before Login finishes.
      editor.commit();

      // Update user database
      UserDatabase userDb = UserDatabase.getInstance(login);
      SQLiteDatabase db = userDb.getWritableDatabase();
      for (int i = 2; i < fields.length; i++) {
        // split keeps inner empty fields, e.g. success|Ann||555 yields an empty fields[2], which
        // is skipped here.
        if (fields[i].length() > 0) {
          Cursor cursor = db.rawQuery("SELECT Id FROM Phonebook WHERE No = ?", new String[]{fields[i]});
          // No row for the number inserts it hidden and blocked; an existing row keeps its other
          // columns and only gets Blocked set to 1, so a number listed twice is inserted, then
          // updated.
          if (!cursor.moveToNext()) {
            // Add blocked number
            ContentValues values = new ContentValues();
            values.put("No", fields[i]);
            values.put("Visible", 0);
            values.put("Blocked", 1);
            db.insert("Phonebook", "Id", values);
          } else {
            // Mark number as blocked
            int id = cursor.getInt(0);
            ContentValues values = new ContentValues();
            values.put("Blocked", 1);
            db.update("Phonebook", values, "Id = ?", new String[] { String.valueOf(id) });
          }
          cursor.close();
        }
      }
      userDb.close();

      // Return success
      login.setResult(Activity.RESULT_OK);
      login.finish();
    } else if (result.equals("error_upgrade_needed")) {
      // Show "please update" message
      ShuvAlertDialog alertDlg = new ShuvAlertDialog(login);
      alertDlg.setMessage(login.getString(R.string.please_update));
      alertDlg.setSingleButton(login.getString(R.string.close), null);
      alertDlg.show();
    } else {
      // Show credential error
      ShuvAlertDialog alertDlg = new ShuvAlertDialog(login);
      alertDlg.setMessage(login.getString(R.string.incorrect_credentials));
      alertDlg.setSingleButton(login.getString(R.string.close), null);
      alertDlg.show();
    }
  }
}
