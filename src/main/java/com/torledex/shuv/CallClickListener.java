/*
 * Starts ShuvService with the Call flag and the conversation's phone number when Yes is pressed in
 * AssignRingtoneTask's success dialog.
 */
package com.torledex.shuv;

import android.content.Intent;
import android.view.View;

class CallClickListener implements View.OnClickListener {

	final AssignRingtoneTask task;

	CallClickListener(AssignRingtoneTask parent) {
		task = parent;
	}

	@Override
	public void onClick(View v) {
		Intent callIntent = new Intent(task.fragment.getActivity(), ShuvService.class);
		callIntent.putExtra("Call", true);
		callIntent.putExtra("No", task.fragment.phoneNumber);
		task.fragment.getActivity().startService(callIntent);
	}

}
