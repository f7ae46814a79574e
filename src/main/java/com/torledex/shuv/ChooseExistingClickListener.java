package com.torledex.shuv;

import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;

/**
 * Picks an existing image from the gallery.
 */
class ChooseExistingClickListener implements View.OnClickListener {	
	
	/**
	 * The fragment that receives the pick result is reached through the chooser listener.
	 */
	final PhotoChooserClickListener chooser;
	
	ChooseExistingClickListener(PhotoChooserClickListener photoChooserClickListener) {
		chooser = photoChooserClickListener;
	}

	@Override
	public void onClick(View v) {
		// EXTERNAL_CONTENT_URI restricts the picker to images in shared external storage.
		Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		// Skipped silently when no app can handle the pick intent, so the click then does nothing.
		if (pickIntent.resolveActivity(chooser.fragment.getActivity().getPackageManager()) != null) {
		    // Result arrives at the fragment with request code 1.
		    chooser.fragment.startActivityForResult(pickIntent, 1);
		}
	}
}
