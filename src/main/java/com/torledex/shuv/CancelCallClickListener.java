/*
 * Cancels a call from its prompt by starting ShuvService with the Cancel extra set, then clears
 * container.dialog; the dialog closes itself after the click.
 */
package com.torledex.shuv;

import android.content.Intent;
import android.view.View;

class CancelCallClickListener implements View.OnClickListener {
	
	final Container container;

	CancelCallClickListener(Container container) {
		this.container = container;
	}

	public void onClick(View v) {
		Intent intent = new Intent(container, ShuvService.class);
		intent.putExtra("Cancel", true);
		container.startService(intent);
		container.dialog = null;
	}
}
