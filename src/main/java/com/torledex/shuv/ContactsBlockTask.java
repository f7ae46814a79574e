/*
 * Blocks one contact on the server and, only when that succeeds, marks its Phonebook row as
 * blocked and refreshes the list. BlockContactConfirmListener starts it, and it reaches the
 * fragment through clickListener.parent.fragment. The request runs on a worker thread. Its body,
 * or null on any failure, is passed to handleBlockResponse on the UI thread.
 */
package com.torledex.shuv;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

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

class ContactsBlockTask extends AsyncTask<Void, Void, String> {
	
	final BlockContactConfirmListener clickListener;
	private final Contact contact;
	private final ShuvProgressDialog progressDialog;

	ContactsBlockTask(BlockContactConfirmListener c, Contact s, ShuvProgressDialog pd) {
		clickListener = c;
		contact = s;
		progressDialog = pd;
	}

	@Override
    protected String doInBackground(Void... params) {
        return sendBlockRequest(params);
    }

    @Override
    protected void onPostExecute(String result) {
        handleBlockResponse(result);
    }

    /**
     * Posts the stored user name and decrypted password together with the contact's number and a
     * block_state of "on", using 30-second connect and read timeouts. Any exception, or any status
     * other than 200, leaves the result null.
     */
    protected String sendBlockRequest(Void... params) {
    	String result = null;
        try {
        	HttpParams scParms = new BasicHttpParams(); 
        	HttpConnectionParams.setConnectionTimeout(scParms, 30000); 
        	HttpConnectionParams.setSoTimeout(scParms, 30000); 
    		HttpClient client = new DefaultHttpClient(scParms);
    		HttpPost post = new HttpPost("https://www.app-backend.example/api/");
    		SharedPreferences memory = clickListener.parent.fragment.getActivity().getSharedPreferences("Prefs", Context.MODE_PRIVATE);
    		String user = memory.getString("user", null);
    		String pass = memory.getString("pass", null);
    		pass = ShuvService.decryptAes(pass);
    		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
    		pairs.add(new BasicNameValuePair("command", "block"));
    		pairs.add(new BasicNameValuePair("username", user));
    		pairs.add(new BasicNameValuePair("password", pass));
    		pairs.add(new BasicNameValuePair("block_target", contact.number));
    		pairs.add(new BasicNameValuePair("block_state", "on"));
    		post.setEntity(new UrlEncodedFormEntity(pairs, HTTP.UTF_8));
    		HttpResponse response = client.execute(post);
    		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
    			ByteArrayOutputStream ostream = new ByteArrayOutputStream();
    			response.getEntity().writeTo(ostream);
    			result = new String(ostream.toByteArray());
    		}
    	} catch (Exception e) {}
        return result;
    }
    
    /**
     * The wait dialog is dismissed before the result is looked at, and a failure while dismissing
     * it is ignored.
     */
    protected void handleBlockResponse(String result) {
    	try { 
    		progressDialog.dismiss();
    	} catch (Exception e) {}
    	
    	// A null body, or one starting with "error", shows the generic connection error and leaves
    	// the local database unchanged.
    	if (result == null || result.startsWith("error")) {
        	new ShuvAlertDialog(clickListener.parent.fragment.getActivity())
        		.setMessage(clickListener.parent.fragment.getString(R.string.unable_to_connect_server))
        		.setSingleButton(clickListener.parent.fragment.getString(R.string.close), null)
        		.show();
    		return;
    	}
    	
        // The local row is changed only after the server has accepted the block. The row is
        // matched by the contact's id, so if no row matches, nothing is updated.
        UserDatabase data = UserDatabase.getInstance(clickListener.parent.fragment.getActivity());
        SQLiteDatabase db = data.getWritableDatabase();
        ContentValues vals = new ContentValues();
        vals.put("Blocked", 1);
        db.update("Phonebook", vals, "Id = ?",  new String[] {String.valueOf(contact.id)});
        data.close();
        // A fresh adapter is built so the list shows the new Blocked flag. The scroll position is
        // not saved here, so the list returns to its top.
        clickListener.parent.fragment.contactList.setAdapter(clickListener.parent.fragment.buildContactAdapter());
    }
}
