package com.torledex.shuv;

class ShuvsRefreshRunnable implements Runnable {
	
	final Container container;

	ShuvsRefreshRunnable(Container container) {
		this.container = container;
	}

	public void run() {
		((UserData)container.getTabFragment("Shuvs")).showOptionsMenu();
	}
}
