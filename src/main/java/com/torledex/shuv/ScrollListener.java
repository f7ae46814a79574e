package com.torledex.shuv;

import android.widget.AbsListView;

/**
 * Endless paging of the library list: once the last row is in view, the next page of the tab is
 * loaded, unless a load is running, the tab is the featured grid, or the tab's last page came back
 * short (its flag is set).
 */
class ScrollListener implements AbsListView.OnScrollListener {

	final UserData fragment;

	ScrollListener(UserData fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// totalItemCount > 0 stops an empty list from loading on every layout. The loading flag
		// stops repeated scroll events from starting duplicate loads.
		if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
				&& !fragment.loading && fragment.tabIndex != 0 && !fragment.getTabFlag(fragment.tabIndex)) {
			fragment.loadData();
		}
	}
}
