/*
 * Rebuilds the list adapter for the current search text, without touching the badge or the scroll
 * position.
 */
package com.torledex.shuv;

class SearchRefreshRunnable implements Runnable {
	
	final MessagesFragment fragment;
	
	SearchRefreshRunnable(MessagesFragment fragment) {
		this.fragment = fragment;
	}	
	
	public void run() {
		fragment.listView.setAdapter(fragment.buildAdapter());
	}
}
