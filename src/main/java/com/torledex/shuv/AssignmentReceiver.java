/*
 * Rebuilds the details fragment's recipient list when a broadcast carries Type
 * "RefreshedAssignments"; broadcasts with other types change nothing.
 */
package com.torledex.shuv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class AssignmentReceiver extends BroadcastReceiver {
	final ShuvDetailsFragment fragment;

	AssignmentReceiver(final ShuvDetailsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
    	String type = intent.getStringExtra("Type");
    	if (type.equals("RefreshedAssignments")) {
    		fragment.listView.setAdapter(fragment.buildAdapter());	
    	}
	}
}
