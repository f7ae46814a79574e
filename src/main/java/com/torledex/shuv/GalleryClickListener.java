/*
 * Opens the gallery image picker for the fragment reached through PhotoSourceListener, whose
 * onActivityResult receives the result under request code 1.
 */
package com.torledex.shuv;

import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;

class GalleryClickListener implements View.OnClickListener {
	final PhotoSourceListener photoSourceListener;

	GalleryClickListener(PhotoSourceListener photoSourceListener) {
		this.photoSourceListener = photoSourceListener;
	}

	@Override
	public void onClick(View view) {
		Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		// The picker is launched only when some app resolves the pick intent; otherwise the click
		// does nothing.
		if (galleryIntent.resolveActivity(photoSourceListener.fragment.getActivity().getPackageManager()) != null) {
			photoSourceListener.fragment.startActivityForResult(galleryIntent, 1);
		}
	}
}
