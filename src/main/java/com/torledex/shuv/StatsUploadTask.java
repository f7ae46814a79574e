/*
 * Uploads the stats rows whose time is before today's value and deletes them locally once the
 * server accepts them. uploadStats runs on the background thread. It reads those rows, builds a
 * JSON array grouped by time, POSTs it with the service's credentials, and deletes the rows on an
 * accepted reply. Any failure schedules startStatsUpload again after 30 s, and loadingStats is
 * cleared at the end in every case. No main-thread step follows; the background step returns null.
 */
package com.torledex.shuv;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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
import org.json.JSONStringer;

class StatsUploadTask extends AsyncTask {
    final ShuvService service;

    StatsUploadTask(ShuvService service) {
        this.service = service;
    }

    protected Object doInBackground(Object... args) {
        return uploadStats((Void[]) args);
    }

    protected Void uploadStats(Void... args) {
        boolean error = true;
        try {
            JSONStringer stringer = new JSONStringer();
            long today = service.todayEpochSeconds();
            UserDatabase db = UserDatabase.getInstance(service);
            SQLiteDatabase database = db.getWritableDatabase();
            // Only rows with Time below today's value are taken, ordered by Time so that equal
            // times sit next to each other and can be grouped.
            Cursor cursor = database.query("SonyStats", new String[]{"Time", "ShuvID", "NumPlays", "Licensed"}, "Time < ?", new String[]{String.valueOf(today)}, null, null, "Time");
            // curTime 0 means no group is open yet.
            long curTime = 0;
            // Group the rows into one object per time, each with its items
            stringer.array();
            while (cursor.moveToNext()) {
                long time = cursor.getLong(0);
                // A new time closes the open group, if any, and opens the next. Rows (t1, a), (t1,
                // b), (t2, c) give [{time t1, items [a, b]}, {time t2, items [c]}], where each
                // item holds id, num and lic.
                if (time != curTime) {
                    if (curTime > 0) {
                        stringer.endArray();
                        stringer.endObject();
                    }
                    stringer.object();
                    stringer.key("time");
                    stringer.value(time);
                    stringer.key("items");
                    stringer.array();
                    curTime = time;
                }
                stringer.object();
                stringer.key("id");
                stringer.value(cursor.getString(1));
                stringer.key("num");
                stringer.value(cursor.getInt(2));
                stringer.key("lic");
                stringer.value(cursor.getInt(3));
                stringer.endObject();
            }
            if (curTime > 0) {
                stringer.endArray();
                stringer.endObject();
            }
            stringer.endArray();
            cursor.close();
            db.close();
            String stats = stringer.toString();
            // With no rows the array is empty and nothing is sent; that counts as success, so no
            // retry is scheduled.
            if (!stats.equals("[]")) {
                HttpParams httpParams = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
                HttpConnectionParams.setSoTimeout(httpParams, 30000);
                DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
                HttpPost httpAction = new HttpPost("https://www.api-server.example/api/");
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("command", "upload_stats"));
                params.add(new BasicNameValuePair("username", service.userNo));
                params.add(new BasicNameValuePair("password", service.password));
                params.add(new BasicNameValuePair("stats", stats));
                httpAction.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
                HttpResponse response = httpClient.execute(httpAction);
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    response.getEntity().writeTo(buffer);
                    String result = new String(buffer.toByteArray());
                    // Replies starting with error, like non-200 statuses, leave error true and so
                    // lead to a retry.
                    if (result != null && !result.startsWith("error")) {
                        UserDatabase db2 = UserDatabase.getInstance(service);
                        SQLiteDatabase database2 = db2.getWritableDatabase();
                        // The delete uses the same cutoff as the query, so rows with today's time
                        // or later, which were not part of this upload, are kept.
                        database2.delete("SonyStats", "Time < ?", new String[]{String.valueOf(today)});
                        db2.close();
                        error = false;
                    }

                }
            } else {
                error = false;
            }
        } catch (Exception e) {
            service.log("Cannot upload stats. Reason:", e.getMessage());
        }
        if (error) {
            service.handler.postDelayed(new StatsUploadRetry(this), 30000);
        }
        // Cleared on the background thread, after any retry has been posted.
        service.loadingStats = false;
        return null;
    }
}
