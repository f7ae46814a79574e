/*
 * Uploads the fragment's pendingPhoto as a JPEG to S3 under a random name, then asks ShuvService
 * to place a call that carries that name in an image header. The S3 client cached in ShuvService
 * is reused. When there is none, temporary credentials are first fetched from the server and
 * cached with their expiry. The handler runs on the UI thread and receives "success", an error
 * body or null.
 */
package com.torledex.shuv;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

class ContactsUploadImageTask extends AsyncTask<Void, Void, String> {
	
	final ContactsFragment fragment;
	private final ShuvProgressDialog progressDialog;

	ContactsUploadImageTask(ContactsFragment f, ShuvProgressDialog pd) {
		fragment = f;
		progressDialog = pd;
	}

	@Override
    protected String doInBackground(Void... params) {
        return uploadShuvImage(params);
    }

    @Override
    protected void onPostExecute(String result) {
        handleUploadResponse(result);
    }
    
    @SuppressLint("DefaultLocale")
	protected String uploadShuvImage(Void... params) {
    	try {
    		SharedPreferences memory = fragment.getActivity().getSharedPreferences("Prefs", Context.MODE_PRIVATE);
    		String user = memory.getString("user", null);
    		String pass = memory.getString("pass", null);
    		pass = ShuvService.decryptAes(pass);
    		
    		
    		AmazonS3Client s3Client = ShuvService.getInstance().getS3Client();
    		
    		if (s3Client == null) {
    			//need to fetch new credentials
    			HttpParams scParms = new BasicHttpParams(); 
            	HttpConnectionParams.setConnectionTimeout(scParms, 30000); 
            	HttpConnectionParams.setSoTimeout(scParms, 30000); 
        		HttpClient client = new DefaultHttpClient(scParms);
        		HttpPost post = new HttpPost("https://www.app-backend.example/api/");
        		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        		pairs.add(new BasicNameValuePair("command", "get_upload_creds"));
        		pairs.add(new BasicNameValuePair("username", user));
        		pairs.add(new BasicNameValuePair("password", pass));
        		post.setEntity(new UrlEncodedFormEntity(pairs, HTTP.UTF_8));
        		HttpResponse response = client.execute(post);
        		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
        			ByteArrayOutputStream ostream = new ByteArrayOutputStream();
        			response.getEntity().writeTo(ostream);
        			String result = new String(ostream.toByteArray());
        			if (result != null && !result.startsWith("error")) {
        				JSONObject creds = new JSONObject(result);
	    				// The credentials reply must be a JSON object holding key, secret, token
	    				// and an integer expires. A missing field throws, and the method returns
	    				// null.
	    				BasicSessionCredentials awsCreds = new BasicSessionCredentials(creds.getString("key"), creds.getString("secret"), creds.getString("token"));
	    				s3Client = new AmazonS3Client(awsCreds);
	    				ShuvService.getInstance().setS3Client(s3Client, creds.getInt("expires"));
        			} else {
        				return result;
        			}
        		} else {
        			return null;
        		}
    		}
    		
    		// The 16-character prefix is kept on the fragment because the handler reuses it in the
    		// image header. It therefore has to be set before the upload and read after it.
    		fragment.headerPrefix = ShuvService.getInstance().randomAlphanumeric(16);
    		ByteArrayOutputStream output = new ByteArrayOutputStream(32000);
			// The photo is compressed at JPEG quality 50 of 100. The 32000-byte buffer size is
			// only a starting capacity and grows as needed.
			fragment.pendingPhoto.compress(Bitmap.CompressFormat.JPEG, 50, output);
    		ByteArrayInputStream input = new ByteArrayInputStream(output.toByteArray());

            ObjectMetadata objectMetadata = new ObjectMetadata();
            // The exact byte count of the compressed image is set as the content length of the
            // in-memory stream.
            objectMetadata.setContentLength(output.size());
            
            PutObjectRequest por = new PutObjectRequest("temp.app-backend.example", String.format("%s.jpg", fragment.headerPrefix), input, objectMetadata);
            // The object is stored publicly readable under the key prefix plus ".jpg".
            por.setCannedAcl(CannedAccessControlList.PublicRead);
            s3Client.putObject(por);
            
            input.close();
            output.close();		
            
            return "success";
    	} catch (Exception e) {}
    	return null;
    }
    
    protected void handleUploadResponse(String result) {
    	try { 
    		progressDialog.dismiss();
    	} catch (Exception e) {}
    	    	
    	// The photo is cleared before the result is checked, so it is also discarded on failure.
    	fragment.pendingPhoto = null;
    	
    	if (result == null || result.startsWith("error")) {
    		// On failure, ShuvService's VoIP-disabled flag is set to false, the generic connection
    		// error is shown, and no call is placed.
    		ShuvService.getInstance().setVoipDisabled(false);
        	new ShuvAlertDialog(fragment.getActivity())
        		.setMessage(fragment.getString(R.string.unable_to_connect_server))
        		.setSingleButton(fragment.getString(R.string.close), null)
        		.show();
    		return;
    	}
    	
    	try {
    		Intent callIntent = new Intent(fragment.getActivity(), ShuvService.class);
            callIntent.putExtra("VoiplessCall", true);
            callIntent.putExtra("No", fragment.selectedContact.number);
            // The header joins four fields with "|": the prefix, accountInfo's m_fn, its licensed
            // value as an integer, and its id. For example, prefix k3J9, m_fn a.mp3, licensed 1
            // and id 7 give k3J9|a.mp3|1|7. A missing key throws, and that exception is rethrown
            // unchecked.
            callIntent.putExtra("ImageHeader", String.format("%s|%s|%d|%s", fragment.headerPrefix, fragment.accountInfo.getString("m_fn"), fragment.accountInfo.getInt("licensed"), fragment.accountInfo.getString("id")));
            fragment.getActivity().startService(callIntent);
    	} catch (Exception e) {
    		throw new RuntimeException(e);
    	}
    }    
}
