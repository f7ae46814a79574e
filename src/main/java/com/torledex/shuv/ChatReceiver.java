/*
 * Reacts to broadcasts for an open conversation by switching on the Type string extra. New
 * downloaded messages reload the list. An incoming call or image stops playback and hides the soft
 * keyboard. An image-sent result opens a success dialog or a failure dialog; any other type is
 * ignored.
 */
package com.torledex.shuv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

class ChatReceiver extends BroadcastReceiver {

	final ConversationFragment fragment;

	ChatReceiver(ConversationFragment parent) {
		fragment = parent;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String type = intent.getStringExtra("Type");
		if (type.equals("DownloadedNewMessages")) {
			fragment.refreshMessages();
		} else if (type.equals("IncomingCall") || type.equals("IncomingImage")) {
			fragment.stopPlayback();

			// Only a focused view carries a window token to close the keyboard against; with no
			// focused view there is nothing to hide.
			View view = fragment.getActivity().getWindow().getCurrentFocus();
			if (view != null) {
				InputMethodManager imm = (InputMethodManager) fragment.getActivity().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		} else if (type.equals("ImageSent")) {
			// Because the default is -1, a missing isSuccess extra counts as a failure, as does
			// any value other than 1.
			if (intent.getIntExtra("isSuccess", -1) == 1) {
				new ShuvAlertDialog(fragment.getActivity()).setTitleText(
						String.format(fragment.getString(R.string.image_send_success_title),
								fragment.contactFullName)).setMessage(
						fragment.getString(R.string.image_send_success_msg)).setFirstButton(
						fragment.getString(R.string.no_done), null).setSecondButton(
						fragment.getString(R.string.yes), new ContactPickerClickListener(this)).show();
			} else {
				// Cancel just rebuilds the message list, while Retry resends the picture through
				// RetryImageClickListener.
				new ShuvAlertDialog(fragment.getActivity()).setTitleText(
						String.format(fragment.getString(R.string.image_send_fail_title),
								fragment.contactFullName)).setMessage(
						String.format(fragment.getString(R.string.image_send_fail_msg),
								fragment.contactFullName)).setFirstButton(fragment.getString(R.string.cancel),
						new RefreshAdapterClickListener(this)).setSecondButton(
						fragment.getString(R.string.retry), new RetryImageClickListener(this)).show();
			}
		}
	}

}
