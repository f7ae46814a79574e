/*
 * Downloads the user's assignments from the API server and splits them into sent and received
 * lists on the service. The background step POSTs the get_assignments command with the service's
 * userNo and password. It yields the reply text, or null on a non-200 status or any exception. On
 * the main thread, handleAssignments parses the reply as a JSON array, stores both lists in
 * statsJson and broadcasts a refresh notice; any failure schedules loadAds again after 30 s.
 * loadingAssignments is cleared after every outcome.
 */
package com.torledex.shuv;

import android.content.Intent;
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
import org.json.JSONArray;
import org.json.JSONObject;

class AssignmentsFetchTask extends AsyncTask {
    final ShuvService service;

    AssignmentsFetchTask(ShuvService service) {
        this.service = service;
    }

    protected Object doInBackground(Object... args) {
        return fetchAssignments((Void[]) args);
    }

    protected void onPostExecute(Object result) {
        handleAssignments((String) result);
    }

    protected String fetchAssignments(Void... args) {
        try {
            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
            HttpConnectionParams.setSoTimeout(httpParams, 30000);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
            HttpPost httpAction = new HttpPost("https://www.api-server.example/api/");
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("command", "get_assignments"));
            params.add(new BasicNameValuePair("username", service.userNo));
            params.add(new BasicNameValuePair("password", service.password));
            // Fields are sent form-encoded as UTF-8.
            httpAction.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
            HttpResponse response = httpClient.execute(httpAction);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                response.getEntity().writeTo(buffer);
                return new String(buffer.toByteArray());
            } else {
                return null;
            }
        } catch (Exception ex) {
            return null;
        }
    }

    protected void handleAssignments(String result) {
        // Null and replies starting with "error" both go to the retry branch; only other text is
        // parsed.
        if (result != null && !result.startsWith("error")) {
            try {
                JSONArray assignments = new JSONArray(result);
                JSONArray sent = new JSONArray();
                JSONArray received = new JSONArray();
                for (int i = 0; i < assignments.length(); i++) {
                    JSONObject assignment = assignments.getJSONObject(i);
                    // An entry whose from field matches userNo, ignoring case, was sent by this
                    // user; every other entry counts as received. A missing from field throws and
                    // fails the whole reply.
                    if (assignment.getString("from").equalsIgnoreCase(service.userNo)) {
                        sent.put(assignment);
                    } else {
                        received.put(assignment);
                    }
                }
                // The stats are replaced whole only after every entry parses; a reply that won't
                // parse is tried again as no reply is, before anything is replaced.
                service.statsJson = new JSONObject();
                service.statsJson.put("sent", sent);
                service.statsJson.put("received", received);
                Intent intent = new Intent("SHUV_SERV_NOT");
                // Receivers of SHUV_SERV_NOT tell notices apart by the Type extra.
                intent.putExtra("Type", "RefreshedAssignments");
                service.sendBroadcast(intent);
            } catch (Exception e) {
                // Re-entering with null schedules the 30 s retry; loadingAssignments is then
                // cleared both there and below.
                handleAssignments(null);
            }
        } else {
            service.handler.postDelayed(new AssignmentsFetchRetry(this), 30000);
        }
        service.loadingAssignments = false;
    }
}
