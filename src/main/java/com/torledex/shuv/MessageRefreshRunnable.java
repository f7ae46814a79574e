package com.torledex.shuv;

class MessageRefreshRunnable implements Runnable {
	
	final Container container;
	private final String messageId;

	MessageRefreshRunnable(Container container, String messageId) {
		this.container = container;
		this.messageId = messageId;
	}

	public void run() {
		((MessagesFragment)container.getTabFragment("Messages")).showThread(messageId);
	}
}
