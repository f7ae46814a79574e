/*
 * Starts a call to the conversation's number by sending ShuvService an intent with the Call flag
 * set and the number under No.
 */
package com.torledex.shuv;

import android.content.Intent;
import android.view.View;

class StartCallListener implements View.OnClickListener
{
	final ConversationFragment fragment;
	
	StartCallListener(ConversationFragment fragment)
	{
		this.fragment = fragment;
	}
	
	@Override
	public void onClick(View v)
	{
		Intent call = new Intent(fragment.getActivity(), ShuvService.class);
		call.putExtra("Call", true);
		call.putExtra("No", fragment.phoneNumber);
		fragment.getActivity().startService(call);
	}
}
