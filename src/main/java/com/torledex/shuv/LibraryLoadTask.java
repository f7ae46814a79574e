/*
 * Fetches library listings from the server on a background thread and merges them into the static
 * UserData.cachedResults. The first run, with no cache, sends only credentials and parses the
 * reply as one JSON object holding an array per tab key. Later runs add paging, search and filter
 * fields and parse the reply as one JSON array for the current tab or for the search results.
 * fetchLibrary returns the raw body or null. handleResponse runs on the UI thread, where it
 * updates the adapter and the per-tab flags and then clears fragment.loading.
 */
package com.torledex.shuv;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONObject;

class LibraryLoadTask extends AsyncTask<Void, Void, String> {
	private final ShuvProgressDialog progressDialog;
	final UserData fragment;

	LibraryLoadTask(UserData fragment, ShuvProgressDialog progressDialog) {
		this.fragment = fragment;
		this.progressDialog = progressDialog;
	}

	@Override
	protected String doInBackground(Void... arguments) {
		return fetchLibrary(arguments);
	}

	@Override
	protected void onPostExecute(String result) {
		handleResponse(result);
	}

	/**
	 * Returns the body only for HTTP 200. Another status, a 30-second connect or read timeout, or
	 * any exception gives null, which handleResponse shows as a connection error.
	 */
	protected String fetchLibrary(Void... arguments) {
		String result;
		try {
			SharedPreferences prefs = fragment.getActivity().getSharedPreferences("Prefs", Context.MODE_PRIVATE);
			final String user = prefs.getString("user", null);
			final String pass = ShuvService.decryptAes(prefs.getString("pass", null));

			HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
			HttpConnectionParams.setSoTimeout(httpParams, 30000);
			HttpClient httpClient = new DefaultHttpClient(httpParams);

			HttpPost post = new HttpPost("https://www.api-host.example/api/");
			List<NameValuePair> formParams = new ArrayList<NameValuePair>();
			formParams.add(new BasicNameValuePair("command", "get_library"));
			formParams.add(new BasicNameValuePair("username", user));
			formParams.add(new BasicNameValuePair("password", pass));

			// A null cache marks the initial load, so no paging or filter fields are sent.
			if (UserData.cachedResults != null) {
				// Results come in pages of 50 items; ask for the page after the ones already loaded.
				int page;
				// Index 8 counts its pages from fragment.searchResults instead of from the cache.
				if (fragment.tabIndex == 8) {
					if (fragment.searchResults == null) {
						page = 1;
					} else {
						page = (fragment.searchResults.length() / 50) + 1;
					}
				} else if (UserData.cachedResults.has(UserData.tabKeys[fragment.tabIndex])) {
					int length = UserData.cachedResults.getJSONArray(UserData.tabKeys[fragment.tabIndex]).length();
					// For example, 100 cached items give 100 / 50 + 1 = page 3, and 120 items also
					// give page 3.
					page = (length / 50) + 1;
				} else {
					page = 1;
				}

				formParams.add(new BasicNameValuePair("lib_type", UserData.tabKeys[fragment.tabIndex]));
				formParams.add(new BasicNameValuePair("lib_query", ShuvService.urlEncodePlus(fragment.searchField.getText().toString())));
				formParams.add(new BasicNameValuePair("lib_page", String.valueOf(page)));
				formParams.add(new BasicNameValuePair("lib_slide", String.valueOf(UserData.cachePage)));
				formParams.add(new BasicNameValuePair("lib_genre", ShuvService.urlEncodePlus(fragment.categoryFilter)));
				formParams.add(new BasicNameValuePair("lib_artist", ShuvService.urlEncodePlus(fragment.artistFilter)));
			}
			post.setEntity(new UrlEncodedFormEntity(formParams, HTTP.UTF_8));

			HttpResponse response = httpClient.execute(post);
			StatusLine statusLine = response.getStatusLine();
			if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				response.getEntity().writeTo(out);
				result = new String(out.toByteArray());
			} else {
				result = null;
			}
		} catch (Exception ex) {
			result = null;
		}
		return result;
	}

	protected void handleResponse(String result) {
		try {
			progressDialog.dismiss();
		} catch (Exception ex) {}

		// A body starting with "error" is treated the same as no body, and the connection alert is
		// shown.
		if ((result != null) && (!result.startsWith("error"))) {
			try {
				// With no cache, this reply is the whole library object; otherwise it is one page
				// for the current tab or search.
				if (UserData.cachedResults == null) {
					UserData.cachedResults = new JSONObject(result);

					// Tabs 1 to 7 must all be present, or getJSONArray throws and the cache is
					// discarded in the catch. A tab holding fewer than 50 items gets its flag set
					// to true.
					for (int idx = 1; idx < 8; idx++) {
						JSONArray array = UserData.cachedResults.getJSONArray(UserData.tabKeys[idx]);

						fragment.setTabFlag(idx, (array.length() < 50));
					}

					// An empty tab 4 switches the header to a single-category layout.
					if (UserData.cachedResults.getJSONArray(UserData.tabKeys[4]).length() == 0) {
						fragment.singleCategory = true;

						fragment.musicRadio.setVisibility(View.GONE);

						fragment.tonesRadio.setBackgroundDrawable(fragment.getResources().getDrawable(R.drawable.switch_right));

						LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) fragment.pagingImage.getLayoutParams();
						DisplayMetrics metrics = new DisplayMetrics();
						WindowManager window = (WindowManager) fragment.getActivity().getSystemService(Context.WINDOW_SERVICE);
						window.getDefaultDisplay().getMetrics(metrics);
						// Converts 62.4 dp to pixels. At 320 dpi that is 62.4 × 2 = 124.8, which
						// the cast truncates to 124.
						double dp = 62.400000000000006 * (metrics.densityDpi / 160f);
						params.width = (int) dp;

						fragment.pagingImage.setLayoutParams(params);
						fragment.pagingImage.setScaleType(ImageView.ScaleType.MATRIX);
						fragment.pagingImage.setImageMatrix(new Matrix());
					}

					// The empty items are prepended to tabs 3 and 4 only after the flags and the
					// tab 4 check have used the original lengths.
					JSONArray array1 = UserData.cachedResults.getJSONArray(UserData.tabKeys[3]);
					UserData.cachedResults.put(UserData.tabKeys[3], fragment.prependEmptyItem(array1));

					JSONArray array2 = UserData.cachedResults.getJSONArray(UserData.tabKeys[4]);
					UserData.cachedResults.put(UserData.tabKeys[4], fragment.prependEmptyItem(array2));

					UserData.lastFetchTime = (int) (System.currentTimeMillis() / 1000);

					fragment.list.setAdapter(fragment.buildAdapter());
				} else {
					// A follow-up reply must be a bare JSON array; anything else throws into the
					// catch below.
					JSONArray array = new JSONArray(result);

					if (UserData.cachedResults.has(UserData.tabKeys[fragment.tabIndex])) {
						// New items are appended through the adapter only when both the cached tab
						// and the new page hold items. An empty cached tab is replaced by a
						// non-empty page, and the list is refreshed. An empty page changes only
						// the flag.
						if ((UserData.cachedResults.getJSONArray(UserData.tabKeys[fragment.tabIndex]).length() > 0) && (array.length() > 0)) {
							JsonArrayAdapter adapter = (JsonArrayAdapter) fragment.list.getAdapter();
							adapter.appendItems(array);
						} else if (array.length() > 0) {
							UserData.cachedResults.put(UserData.tabKeys[fragment.tabIndex], array);

							fragment.refreshList();
						}
					} else {
						// A tab key with no cache entry is served from fragment.searchResults. The
						// first page becomes the result set with a new adapter, and later
						// non-empty pages are appended.
						if (fragment.searchResults == null) {
							fragment.searchResults = array;

							fragment.list.setAdapter(fragment.buildAdapter());
						} else if (array.length() > 0) {
							JsonArrayAdapter adapter = (JsonArrayAdapter) fragment.list.getAdapter();
							adapter.appendItems(array);
						}
					}

					// For example, a page of 37 items sets the flag and a page of 50 clears it.
					fragment.setTabFlag(fragment.tabIndex, (array.length() < 50));
				}
			} catch (Exception ex) {
				// A reply that is not the library is handled as no reply, and a half-read library
				// is not kept.
				UserData.cachedResults = null;
				handleResponse(null);
				return;
			}
		} else {
			new ShuvAlertDialog(fragment.getActivity())
					.setMessage(fragment.getString(R.string.unable_to_connect_server))
					.setSingleButton(fragment.getString(R.string.close), null)
					.show();
		}
		// Reached after a success or after the alert. After a parse failure, the recursive call
		// clears loading before the outer call returns.
		fragment.loading = false;
	}
}
