/*
 * Given to switchTab when a call is accepted; it casts the Home tab fragment to ChatFragment and
 * pops its child fragment.
 */
package com.torledex.shuv;

class AcceptCallRunnable implements Runnable {
	
	final AcceptCallClickListener clickListener;

	AcceptCallRunnable(AcceptCallClickListener clickListener) {
		this.clickListener = clickListener;
	}

	public void run() {
		((ChatFragment)clickListener.container.getTabFragment("Home")).popChildFragment();
	}
}
