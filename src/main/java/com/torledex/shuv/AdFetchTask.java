/*
 * Fetches one ad from the API server off the main thread and stores it on the service.
 * doInBackground runs the GET and yields the body text, or null on a non-200 status or any
 * exception. onPostExecute then hands that string to handleAd on the main thread, which either
 * sets adId or schedules a new attempt. The service's loadingAd flag is cleared at the end of
 * every result, whatever the outcome.
 */
package com.torledex.shuv;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

class AdFetchTask extends AsyncTask {
    final ShuvService service;

    AdFetchTask(ShuvService service) {
        this.service = service;
    }

    protected Object doInBackground(Object... args) {
        return fetchAd((Void[]) args);
    }

    protected void onPostExecute(Object result) {
        handleAd((String) result);
    }

    protected String fetchAd(Void... args) {
        try {
            HttpParams httpParams = new BasicHttpParams();
            // Both the connect wait and the read wait are capped at 30 s, so a stalled server ends
            // in an exception and therefore a null result.
            HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
            HttpConnectionParams.setSoTimeout(httpParams, 30000);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
            HttpGet httpAction = new HttpGet("https://www.api-server.example/api/?command=get_ad");
            EntityUtils.consume(httpClient.execute(httpAction).getEntity());
            HttpResponse response = httpClient.execute(httpAction);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                response.getEntity().writeTo(buffer);
                // The body is decoded with the platform default charset.
                return new String(buffer.toByteArray());
            } else {
                return null;
            }
        } catch (Exception ex) {
            return null;
        }
    }

    protected void handleAd(String result) {
        if (result != null) {
            // The server's no-ad reply clears adId and is final: no retry is scheduled for it.
            if (result.equals("error_no_ad")) {
                service.adId = null;
            } else {
                service.adId = result;
            }
        } else {
            // Null means the fetch failed, so loadAd is called again 30 s later through the
            // service handler.
            service.handler.postDelayed(new AdFetchRetry(this), 30000);
        }
        service.loadingAd = false;
    }
}
