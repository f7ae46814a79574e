/*
 * Signs out through the Home tab's ChatFragment; ShuvStatusFailedClickListener passes it to
 * switchTab.
 */
package com.torledex.shuv;

class ShuvStatusFailedRunnable implements Runnable {
	
	final ShuvStatusFailedClickListener clickListener;

	ShuvStatusFailedRunnable(ShuvStatusFailedClickListener clickListener) {
		this.clickListener = clickListener;
	}

	public void run() {
		((ChatFragment)clickListener.receiver.container.getTabFragment("Home")).signOut();
	}
}
