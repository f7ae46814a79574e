package com.torledex.shuv;

class OpenMessagesRunnable2 implements Runnable {
	private final Contact contact;
	final OpenMessagesListener2 listener;

	OpenMessagesRunnable2(OpenMessagesListener2 listener, Contact contact) {
		this.listener = listener;
		this.contact = contact;
	}

	@Override
	public void run() {
		MessagesFragment msgFragment = (MessagesFragment) ((Container) listener.fragment.getActivity()).getTabFragment("Messages");
		msgFragment.showThread(contact.number);
	}
}
