/*
 * Opens the banner's target URL with an ACTION_VIEW intent started from the adapter's fragment, so
 * whichever app handles that link shows it.
 */
package com.torledex.shuv;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

class BannerClickListener implements View.OnClickListener {
	
	final ShuvAdapter adapter;
	private final String url;
	
	BannerClickListener(ShuvAdapter adapter, String url) {
		this.adapter = adapter;
		this.url = url;
	}

	@Override
	public void onClick(View v) {
		adapter.fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

}
