/*
 * Asks the server to assign the ringtone in the fragment's pendingInfo to its selectedContact,
 * then records the result. The POST runs in doInBackground on a worker thread. Its reply body, or
 * null on any failure, goes to handleAssignResponse on the UI thread. Both fragment fields must be
 * set before execute. The handler clears pendingInfo and rebuilds the contact list while keeping
 * its scroll position.
 */
package com.torledex.shuv;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;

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
import org.json.JSONArray;
import org.json.JSONObject;

class ContactsAssignRingtoneTask extends AsyncTask<Void, Void, String> {
	
	final ContactsFragment fragment;
	private final ShuvProgressDialog progressDialog;

	ContactsAssignRingtoneTask(ContactsFragment f, ShuvProgressDialog pd) {
		fragment = f;
		progressDialog = pd;
	}

	@Override
    protected String doInBackground(Void... params) {
        return sendAssignRequest(params);
    }

    @Override
    protected void onPostExecute(String result) {
        handleAssignResponse(result);
    }

    /**
     * Builds a form-encoded POST with the stored user name, the decrypted stored password and the
     * assignment fields, allowing 30 seconds each for connect and read. The body is returned as a
     * string only for HTTP 200. Any exception, such as a pendingInfo without an id, leaves the
     * result null.
     */
    protected String sendAssignRequest(Void... params) {
    	String result = null;
        try {
        	HttpParams scParms = new BasicHttpParams(); 
        	HttpConnectionParams.setConnectionTimeout(scParms, 30000); 
        	HttpConnectionParams.setSoTimeout(scParms, 30000); 
    		HttpClient client = new DefaultHttpClient(scParms);
    		HttpPost post = new HttpPost("https://www.app-backend.example/api/");
    		SharedPreferences memory = fragment.getActivity().getSharedPreferences("Prefs", Context.MODE_PRIVATE);
    		String user = memory.getString("user", null);
    		String pass = memory.getString("pass", null);
    		pass = ShuvService.decryptAes(pass);
    		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
    		pairs.add(new BasicNameValuePair("command", "assign_ringtone"));
    		pairs.add(new BasicNameValuePair("username", user));
    		pairs.add(new BasicNameValuePair("password", pass));
    		pairs.add(new BasicNameValuePair("assign_target", fragment.selectedContact.number));
    		pairs.add(new BasicNameValuePair("assign_type", String.valueOf(1)));
    		pairs.add(new BasicNameValuePair("assign_shuv", fragment.pendingInfo.getString("id")));
    		post.setEntity(new UrlEncodedFormEntity(pairs, HTTP.UTF_8));
    		HttpResponse response = client.execute(post);
    		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
    			ByteArrayOutputStream ostream = new ByteArrayOutputStream();
    			response.getEntity().writeTo(ostream);
    			// The bytes are decoded with the platform default charset.
    			result = new String(ostream.toByteArray());
    		}
    	} catch (Exception e) {}
        return result;
    }
    
    /**
     * Dismissing the wait dialog comes first on every path, and any failure there is ignored.
     */
    protected void handleAssignResponse(String result) {
    	try { 
    		progressDialog.dismiss();
    	} catch (Exception e) {}
    	
    	// A null body, or one starting with "error", counts as a connection failure, and the
    	// server's own text is not shown.
    	if (result == null || result.startsWith("error")) {
        	new ShuvAlertDialog(fragment.getActivity())
        		.setMessage(fragment.getString(R.string.unable_to_connect_server))
        		.setSingleButton(fragment.getString(R.string.close), null)
        		.show();
    	} else {
    		try {
    			ShuvService svc = ShuvService.getInstance();
	    		// A successful reply is a JSON array of assignment records. Each record's id,
	    		// status, time, from and to are copied, merged with the ringtone's fields from
	    		// pendingInfo under shuv_ keys, and handed to recordAssignment. An empty array
	    		// records nothing but still counts as success.
	    		JSONArray history = new JSONArray(result);
	    		for (int i = 0; i < history.length(); i++) {
	    			JSONObject record = history.getJSONObject(i);
	    			JSONObject building = new JSONObject();
	    			building.put("id", record.get("id"));
	    			building.put("status", record.get("status"));
	    			building.put("time", record.get("time"));
	    			building.put("from", record.get("from"));
	    			building.put("to", record.get("to"));
	    			building.put("shuv_duration", fragment.pendingInfo.get("duration"));
	    			building.put("shuv_id", fragment.pendingInfo.get("id"));
	    			building.put("shuv_artist", fragment.pendingInfo.get("artist"));
	    			building.put("shuv_cover_fn", fragment.pendingInfo.get("c_fn"));
	    			building.put("shuv_music_fn", fragment.pendingInfo.get("m_fn"));
	    			building.put("shuv_title", fragment.pendingInfo.get("title"));
	    			building.put("shuv_licensed", fragment.pendingInfo.get("licensed"));
	    			svc.recordAssignment(building);
	    		}    			
    		} catch (Exception e) {
    			// A malformed success body is handled as no reply.
    			handleAssignResponse(null);
    			// The recursive call has already shown the error, cleared pendingInfo and rebuilt
    			// the list, so returning here keeps that tail from running twice.
    			return;
    		}
        	// On success the user is offered an immediate call to the contact, and Yes is handled
        	// by CallButtonListener with this task.
        	new ShuvAlertDialog(fragment.getActivity())
        		.setMessage(String.format(fragment.getString(R.string.assignment_success_1), fragment.selectedContact.firstName + " " + fragment.selectedContact.lastName))
        		.setFirstButton(fragment.getActivity().getString(R.string.no), null)
        		.setSecondButton(fragment.getString(R.string.yes), new CallButtonListener(this))
        		.show();
    	}
            
        // This line runs after both branches, so a failed assignment also discards the chosen
        // ringtone.
        fragment.pendingInfo = null;
        // The first visible row and its pixel offset are saved before the adapter is replaced,
        // then restored, so the list keeps its place. For an empty list the offset is 0.
        int index = fragment.contactList.getFirstVisiblePosition();
        View v = fragment.contactList.getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        fragment.contactList.setAdapter(fragment.buildContactAdapter());
        fragment.contactList.setSelectionFromTop(index, top);
    }    
}
