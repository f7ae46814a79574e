package com.torledex.shuv;

import android.content.Intent;
import android.view.View;

/**
 * Resends the last uploaded image to contactNumber with the same header and without uploading it
 * again.
 */
class RetryImageClickListener implements View.OnClickListener {

	final ChatReceiver receiver;

	RetryImageClickListener(ChatReceiver parent) {
		receiver = parent;
	}

	@Override
	public void onClick(View v) {
		// VoIP is turned off for the retry (nothing is uploaded again); the service turns it back on
		// when the picture call ends.
		ShuvService.getInstance().setVoipDisabled(true);

		try {
			Intent callIntent = new Intent(receiver.fragment.getActivity(), ShuvService.class);
			callIntent.putExtra("VoiplessCall", true);
			callIntent.putExtra("No", receiver.fragment.contactNumber);
			callIntent.putExtra("ImageHeader", String.format("%s|%s|%d|%s",
					receiver.fragment.headerPrefix, receiver.fragment.accountInfo.getString("m_fn"),
					receiver.fragment.accountInfo.getInt("licensed"),
					receiver.fragment.accountInfo.getString("id")));
			receiver.fragment.getActivity().startService(callIntent);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

}
