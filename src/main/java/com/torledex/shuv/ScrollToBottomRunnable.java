/*
 * Selects the chat list's last row; CallStatusReceiver posts it after filling the list.
 */
package com.torledex.shuv;

class ScrollToBottomRunnable implements Runnable {

	final CallStatusReceiver receiver;
	
	ScrollToBottomRunnable(CallStatusReceiver callStatusReceiver) {
		receiver = callStatusReceiver;
	}

	@Override
	public void run() {
		receiver.fragment.chatList.setSelection(receiver.fragment.chatList.getCount() - 1);
	}
}
