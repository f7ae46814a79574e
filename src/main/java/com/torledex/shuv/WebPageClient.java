/*
 * WebView client that dismisses the loading dialog once a page finishes. Any exception thrown by
 * dismiss is ignored.
 */
package com.torledex.shuv;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class WebPageClient extends WebViewClient {
	private final ShuvProgressDialog progressDialog;
	final WebFragment fragment;

	WebPageClient(WebFragment fragment, ShuvProgressDialog progressDialog) {
		this.fragment = fragment;
		this.progressDialog = progressDialog;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		try {
			progressDialog.dismiss();
		} catch (Exception ex) {}
	}
}
