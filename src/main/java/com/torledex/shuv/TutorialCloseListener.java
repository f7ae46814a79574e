/*
 * Closes the tutorial when its finish button is clicked, through TutorialDialog.dismiss, which
 * also unregisters the dialog's receiver.
 */
package com.torledex.shuv;

import android.view.View;

class TutorialCloseListener implements android.view.View.OnClickListener {
	final TutorialDialog tutorial;

	TutorialCloseListener(TutorialDialog tutorial) {
		this.tutorial = tutorial;
	}

	@Override
	public void onClick(View view) {
		tutorial.dismiss();
	}
}
