/*
 * Starts a camera capture when the attach sheet's photo button is tapped, asking the camera app to
 * write its picture to a fixed file on external storage.
 */
package com.torledex.shuv;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import java.io.File;

class AttachTakePhotoListener implements View.OnClickListener
{
	final OnAttachClickListener owner;
	
	AttachTakePhotoListener(OnAttachClickListener owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void onClick(View v)
	{
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// With no activity able to handle the capture intent, the tap does nothing.
		if(takePictureIntent.resolveActivity(owner.fragment.getActivity().getPackageManager()) != null)
		{
			File output = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));
			owner.fragment.getParentFragment().startActivityForResult(takePictureIntent, 2);
		}
	}
}
