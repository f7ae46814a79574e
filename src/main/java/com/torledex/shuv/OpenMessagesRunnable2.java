package com.torledex.shuv;

class OpenMessagesRunnable2 implements Runnable {
	private final Contact contact;
	final OpenContactMessagesListener listener;

	OpenMessagesRunnable2(OpenContactMessagesListener listener, Contact contact) {
		this.listener = listener;
		this.contact = contact;
	}

	@Override
	public void run() {
		MessagesFragment msgFragment = (MessagesFragment) ((Container) listener.fragment.getActivity()).getTabFragment("Messages");
		msgFragment.showThread(contact.number);
	}
}
