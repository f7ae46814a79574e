/*
 * Switches the fragment into search mode. It stops playback, selects tab index 8, hides the back
 * button, resets the paging image and unchecks the five tab radios, then loads data.
 */
package com.torledex.shuv;

import android.view.View;

class StartSearchRunnable implements Runnable {
	
	final UserData fragment;

	StartSearchRunnable(UserData fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
		fragment.stopPlayback();
		fragment.tabIndex = 8;
		fragment.backButton.setVisibility(View.GONE);
		fragment.pagingImage.setImageDrawable(fragment.getResources().getDrawable(R.drawable.paging_00));
		fragment.featuredRadio.setChecked(false);
		fragment.trendingRadio.setChecked(false);
		fragment.customRadio.setChecked(false);
		fragment.tonesRadio.setChecked(false);
		fragment.musicRadio.setChecked(false);
		fragment.setTabFlag(fragment.tabIndex, false);
		// Old search results are dropped before loadData, so the new load does not start from the
		// previous query's data.
		fragment.searchResults = null;
		fragment.loadData();
	}

}
