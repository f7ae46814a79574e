/*
 * Starts a camera capture for the contact chosen through PhotoSourceListener, writing the picture
 * to temp.jpg on external storage. The fragment gets the outcome under request code 2.
 */
package com.torledex.shuv;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import java.io.File;

class CameraClickListener implements View.OnClickListener {
	final PhotoSourceListener photoSourceListener;

	CameraClickListener(PhotoSourceListener photoSourceListener) {
		this.photoSourceListener = photoSourceListener;
	}

	@Override
	public void onClick(View view) {
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// When no app can handle the capture, the tap does nothing.
		if (cameraIntent.resolveActivity(photoSourceListener.fragment.getActivity().getPackageManager()) != null) {
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(),"temp.jpg")));
			photoSourceListener.fragment.startActivityForResult(cameraIntent, 2);
		}
	}
}
