/*
 * Reports a call to the API server and retries until the server answers exactly success.
 * postCallNotify runs in the background and POSTs call_notify with the service's credentials, its
 * current remoteNo, the call type and an optional extra. It yields the reply text or null.
 * handleCallNotifyResult then runs on the main thread. On any other reply, it posts a
 * CallNotifyRetry that repeats recordMissedCall after 5 s with the same type and extra.
 */
package com.torledex.shuv;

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

class CallNotifyTask extends AsyncTask {
    final ShuvService service;
    private final int callType;
    private final String extra;

    CallNotifyTask(ShuvService service, int callType, String extra) {
        this.service = service;
        this.callType = callType;
        this.extra = extra;
    }

    protected Object doInBackground(Object... args) {
        return postCallNotify((Void[]) args);
    }

    protected void onPostExecute(Object result) {
        handleCallNotifyResult((String) result);
    }

    protected String postCallNotify(Void... args) {
        try {
            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
            HttpConnectionParams.setSoTimeout(httpParams, 30000);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
            HttpPost httpAction = new HttpPost("https://www.api-server.example/api/");
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("command", "call_notify"));
            params.add(new BasicNameValuePair("username", service.userNo));
            params.add(new BasicNameValuePair("password", service.password));
            // remoteNo is read when the background step runs, not when the task was built, so its
            // value at that moment is what gets sent.
            params.add(new BasicNameValuePair("call_target", service.remoteNo));
            // The type goes out as decimal text; for example, 2 becomes "2".
            params.add(new BasicNameValuePair("call_type", String.valueOf(callType)));
            // A null extra leaves the call_extra field out of the form instead of sending it
            // empty.
            if (extra != null) {
                params.add(new BasicNameValuePair("call_extra", extra));
            }
            httpAction.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
            HttpResponse response = httpClient.execute(httpAction);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                response.getEntity().writeTo(buffer);
                return new String(buffer.toByteArray());
            } else {
                return null;
            }
        } catch (IOException ex) {
            return null;
        }
    }

    protected void handleCallNotifyResult(String result) {
        // A null result, a non-200 status, or any reply other than exactly success counts as
        // failed; a reply with trailing whitespace also fails.
        if (result == null || !result.equals("success")) {
            service.handler.postDelayed(new CallNotifyRetry(this, callType, extra), 5000);
        }
    }
}
