/*
 * Hangs up by sending ShuvService a start intent with the Hangup extra, then drops the container's
 * reference to its dialog.
 */
package com.torledex.shuv;

import android.content.Intent;
import android.view.View;

class EndCallClickListener implements View.OnClickListener {
	
	final Container container;

	EndCallClickListener(Container container) {
		this.container = container;
	}

	public void onClick(View v) {
		Intent intent = new Intent(container, ShuvService.class);
		intent.putExtra("Hangup", true);
		container.startService(intent);
		container.dialog = null;
	}
}
