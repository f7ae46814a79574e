/*
 * Shows one page in a WebView under a title bar with a close button. setTitle and setUrl must be
 * called before the view is created, because onCreateView reads both. A progress dialog stays up
 * until WebPageClient sees the page finish. onCompleted pops the parent fragment's child back
 * stack.
 */
package com.torledex.shuv;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

public class WebFragment extends ShuvBaseFragment {
	private String url;
	private String title;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.web, container, false);

		Button btnClose = (Button) view.findViewById(R.id.btnClose);
		btnClose.setOnClickListener(new WebCloseListener(this));

		TextView lblTitle = (TextView) view.findViewById(R.id.lblTitle);
		lblTitle.setText(title);

		WebView browser = (WebView) view.findViewById(R.id.browser);
		ShuvProgressDialog progressDialog = new ShuvProgressDialog(getActivity());
		progressDialog.setMessage(getString(R.string.please_wait));
		progressDialog.show();

		browser.setWebViewClient(new WebPageClient(this, progressDialog));

		progressDialog.show();
		browser.loadUrl(url);

		return view;
	}

	@Override
	public void onCompleted() {
		// Needs a parent fragment; the top entry of its child back stack is popped.
		getParentFragment().getChildFragmentManager().popBackStack();
	}

	public void setTitle(String value) {
		this.title = value;
	}

	public void setUrl(String value) {
		this.url = value;
	}
}
