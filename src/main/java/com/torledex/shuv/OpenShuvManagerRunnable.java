/*
 * Opens the options menu of the Shuvs tab's fragment, which it casts to UserData.
 */
package com.torledex.shuv;

class OpenShuvManagerRunnable implements Runnable {
	
	final Container container;

	OpenShuvManagerRunnable(Container container) {
		this.container = container;
	}

	public void run() {
		((UserData)container.getTabFragment("Shuvs")).showOptionsMenu();
	}
}
