/*
 * Launches a camera app to take a photo saved as temp.jpg in the external storage root, using
 * request code 2 so the result comes back to the chat fragment.
 */
package com.torledex.shuv;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import java.io.File;

class TakePhotoClickListener implements View.OnClickListener {	
	
	final PhotoChooserClickListener chooser;
	
	TakePhotoClickListener(PhotoChooserClickListener photoChooserClickListener) {
		chooser = photoChooserClickListener;
	}

	@Override
	public void onClick(View v) {
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);		    		    		   		    		    		    
		// Does nothing when no app handles image capture, which would otherwise make the launch
		// throw.
		if (takePictureIntent.resolveActivity(chooser.fragment.getActivity().getPackageManager()) != null) {
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
	                "temp.jpg")));
		    chooser.fragment.startActivityForResult(takePictureIntent, 2);
		}				    
	}
}
