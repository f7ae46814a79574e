package com.torledex.shuv;

class ShowMessageThreadRunnable implements Runnable {
	
	final Container container;
	private final String messageId;

	ShowMessageThreadRunnable(Container container, String messageId) {
		this.container = container;
		this.messageId = messageId;
	}

	public void run() {
		((MessagesFragment)container.getTabFragment("Messages")).showThread(messageId);
	}
}
