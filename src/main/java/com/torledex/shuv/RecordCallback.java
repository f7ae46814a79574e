/*
 * Receives the outcome of a recording session: the uploaded item's JSON, or cancellation.
 */
package com.torledex.shuv;

import org.json.JSONObject;

public interface RecordCallback {

	void onUploaded(JSONObject uploadedShuv);
	void onCancelled();

}
