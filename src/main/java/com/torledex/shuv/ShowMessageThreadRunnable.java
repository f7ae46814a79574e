/*
 * Opens the Messages tab's thread for one phone number, casting that tab's fragment to
 * MessagesFragment; the number is fixed when the runnable is built.
 */
package com.torledex.shuv;

class ShowMessageThreadRunnable implements Runnable {
	
	final Container container;
	private final String phoneNumber;

	ShowMessageThreadRunnable(Container container, String phoneNumber) {
		this.container = container;
		this.phoneNumber = phoneNumber;
	}

	public void run() {
		((MessagesFragment)container.getTabFragment("Messages")).showThread(phoneNumber);
	}
}
