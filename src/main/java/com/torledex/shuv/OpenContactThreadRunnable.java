/*
 * Finds the Messages tab fragment through the Container activity and shows the thread for the
 * contact's number. The activity is reached through the listener that created this runnable.
 */
package com.torledex.shuv;

class OpenContactThreadRunnable implements Runnable {
	private final Contact contact;
	final OpenContactMessagesListener listener;

	OpenContactThreadRunnable(OpenContactMessagesListener listener, Contact contact) {
		this.listener = listener;
		this.contact = contact;
	}

	@Override
	public void run() {
		((MessagesFragment) ((Container) listener.fragment.getActivity()).getTabFragment("Messages")).showThread(contact.number);
	}
}
