/*
 * Downloads an image URL off the main thread. On success it decodes the bytes, caches the bitmap
 * under its URL in AdvancedImageView's shared cache and shows it in place of the progress bar. A
 * network error, a non-200 response or undecodable data leaves the view as it was. In every case
 * the view's loadTask reference is cleared when the task finishes.
 */
package com.torledex.shuv;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;

import java.io.ByteArrayOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

class ImageDownloadTask extends AsyncTask<Void, Void, byte[]>
{
	final AdvancedImageView view;
	
	private final String url;
	
	ImageDownloadTask(AdvancedImageView view, String url)
	{
		this.view = view;
		this.url = url;
	}
	
	@Override
	protected byte[] doInBackground(Void... params)
	{
		byte bytes[] = null;
		try
		{
			HttpParams httpParams = new BasicHttpParams();
			// A connection or a read that stalls for 30 seconds fails the download, and the empty
			// catch below turns that into a null result.
			HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
			HttpConnectionParams.setSoTimeout(httpParams, 30000);
		    HttpClient httpClient = new DefaultHttpClient(httpParams);
		    HttpResponse httpResponse = httpClient.execute(new HttpGet(url));

		    if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
		    {
	    		ByteArrayOutputStream os = new ByteArrayOutputStream();
	    		httpResponse.getEntity().writeTo(os);
	    		bytes = os.toByteArray();
		    }
		}
		catch(Exception e) {}
		
		return bytes;
	}
	
	@Override
	protected void onPostExecute(byte[] bytes)
	{
		if(bytes != null)
		{
			Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			if(bitmap != null)
			{
				AdvancedImageView.bitmapCache.put(url, bitmap);
			    // lastClearTime is set, in seconds, only while it is still 0, so it records when
			    // the first bitmap entered the cache.
			    if(AdvancedImageView.lastClearTime == 0)
			    	AdvancedImageView.lastClearTime = (int)(System.currentTimeMillis() / 1000);
			    
				view.imageView.setImageBitmap(bitmap);
				view.imageView.setVisibility(View.VISIBLE);
				view.progressBar.setVisibility(View.GONE);
			}
		}
	    
		view.loadTask = null;
	}
}
