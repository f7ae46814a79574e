/*
 * Pulls the user's pending messages from the API server into the local Messages table, then asks
 * the server to delete the ones it stored. All network and database work happens in
 * downloadMessages on the background thread. That method returns the local unread count, or -1 on
 * failure; on failure it also schedules a retry in 30 s. It clears loadingShuvs in every case.
 * onMessagesDownloaded then runs on the main thread. For a count of 0 or more, it updates the
 * static container and broadcasts a DownloadedNewMessages notice.
 */
package com.torledex.shuv;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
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
import org.json.JSONArray;
import org.json.JSONObject;

class MessageDownloadTask extends AsyncTask {
    final ShuvService service;

    MessageDownloadTask(ShuvService service) {
        this.service = service;
    }

    protected Object doInBackground(Object... args) {
        return downloadMessages((Void[]) args);
    }

    protected void onPostExecute(Object result) {
        onMessagesDownloaded((Integer) result);
    }

    protected Integer downloadMessages(Void... args) {
        // error stays true unless parsing and counting both finish. A non-200 status, an error
        // reply or any failure below therefore leads to a retry, and unreadMessages stays -1.
        boolean error = true;
        int unreadMessages = -1;
        try {
            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
            HttpConnectionParams.setSoTimeout(httpParams, 30000);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
            HttpPost httpAction = new HttpPost("https://www.api-server.example/api/");
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("command", "get_messages"));
            params.add(new BasicNameValuePair("username", service.userNo));
            params.add(new BasicNameValuePair("password", service.password));
            params.add(new BasicNameValuePair("non_msg", "1"));
            httpAction.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
            HttpResponse response = httpClient.execute(httpAction);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                response.getEntity().writeTo(buffer);
                String result = new String(buffer.toByteArray());
                // Replies starting with error are treated as a failed download.
                if (result != null && !result.startsWith("error")) {
                    UserDatabase db = UserDatabase.getInstance(service);
                    SQLiteDatabase database = db.getWritableDatabase();
                    StringBuilder messagesToDelete = new StringBuilder();
                    try {
                        JSONArray messages = new JSONArray(result);
                        for (int i = 0; i < messages.length(); i++) {
                            JSONObject message = messages.getJSONObject(i);
                            // A message counts as already stored when sender, this user as
                            // receiver, body and time all match a row, so fetching the same
                            // messages again adds no second copy.
                            Cursor cursor = database.query("Messages", new String[]{"Id"}, "Sender = ? AND Receiver = ? AND Body = ? AND Time = ?", new String[]{message.getString("from"), service.userNo, message.getString("body"), message.getString("time")}, null, null, null);
                            boolean exists = cursor.moveToFirst();
                            cursor.close();
                            if (!exists) {
                                ContentValues values = new ContentValues();
                                values.put("Sender", message.getString("from"));
                                values.put("Receiver", service.userNo);
                                values.put("Body", message.getString("body"));
                                // New messages start unread; a missing time or non_msg field
                                // throws and ends the loop.
                                values.put("Time", message.getInt("time"));
                                values.put("Read", 0);
                                values.put("NonMsg", message.getInt("non_msg"));
                                database.insert("Messages", "Id", values);
                            }
                            // Ids form a comma list; for example, ids 7 and 9 give "7,9". An id is
                            // added whether the message was new or already stored, so the server
                            // is told to drop both. A message whose processing throws is never
                            // added and so stays on the server.
                            if (i > 0) {
                                messagesToDelete.append(",");
                            }
                            messagesToDelete.append(message.getString("id"));
                        }
                        // The count covers every row with Read = 0 in the table, not only this
                        // download's messages.
                        Cursor cursor = database.query("Messages", new String[]{"COUNT(*)"}, "Read = 0", null, null, null, null);
                        cursor.moveToNext();
                        unreadMessages = cursor.getInt(0);
                        cursor.close();
                        error = false;
                    } catch (Exception e) {
                        // A message that won't parse fails the download, which is tried again.
                        service.log("Cannot download messages. Reason:", e.getMessage());
                    }
                    // The delete request runs even when the loop above stopped early. The messages
                    // stored before the failure are removed from the server, while the scheduled
                    // retry fetches the rest.
                    try {
                        if (messagesToDelete.length() > 0) {
                            params = new ArrayList<NameValuePair>();
                            params.add(new BasicNameValuePair("command", "delete_messages"));
                            params.add(new BasicNameValuePair("username", service.userNo));
                            params.add(new BasicNameValuePair("password", service.password));
                            params.add(new BasicNameValuePair("messages_to_delete", messagesToDelete.toString()));
                            // The same POST object is reused with a new form body, and its reply
                            // is not read.
                            httpAction.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
                            httpClient.execute(httpAction);
                        }
                    } catch (Exception e) {
                        service.log("Cannot delete downloaded messages. Reason:", e.getMessage());
                    }
                    db.close();
                }
            }
        } catch (IOException e) {
            service.log("Cannot download messages. Reason:", e.getMessage());
        }
        if (error) {
            // The retry is posted from the background thread through the service handler, so
            // loadShuvs runs on that handler's thread 30 s later.
            service.handler.postDelayed(new MessageDownloadRetry(this), 30000);
        }
        // The flag is cleared here, on the background thread, after any retry has been posted.
        service.loadingShuvs = false;
        return unreadMessages;
    }

    protected void onMessagesDownloaded(Integer unreadMessages) {
        // -1 marks a failed download: no count update and no broadcast.
        if (unreadMessages >= 0) {
            // container is a static field that may be null; in that case only the broadcast is
            // sent.
            if (ShuvService.container != null) {
                ShuvService.container.setUnreadCount(unreadMessages);
            }
            Intent intent = new Intent("SHUV_SERV_NOT");
            intent.putExtra("Type", "DownloadedNewMessages");
            service.sendBroadcast(intent);
        }
    }
}
