/*
 * Signs out through the Home tab's ChatFragment, the same step ShuvStatusFailedRunnable takes, for
 * the registration-failure path.
 */
package com.torledex.shuv;

class ShuvStatusHomeRunnable implements Runnable {
	
	final ShuvStatusHomeClickListener clickListener;

	ShuvStatusHomeRunnable(ShuvStatusHomeClickListener clickListener) {
		this.clickListener = clickListener;
	}

	public void run() {
		((ChatFragment)clickListener.receiver.container.getTabFragment("Home")).signOut();
	}
}
