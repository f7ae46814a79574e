/*
 * Callback with two outcomes: a JSON result, or a picker that was cancelled.
 */
package com.torledex.shuv;

import org.json.JSONObject;

public interface ResultCallback {

	public abstract void onResult(JSONObject json);

	public abstract void onPickerCancelled();
}
