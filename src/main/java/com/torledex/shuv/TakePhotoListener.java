/*
 * Click handler that starts a camera app, when one can handle ACTION_IMAGE_CAPTURE, and asks it to
 * write the picture to temp.jpg at the external storage root. The result reaches the fragment's
 * onActivityResult with request code 2; with no camera app the click does nothing.
 */
package com.torledex.shuv;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import java.io.File;

class TakePhotoListener implements View.OnClickListener {
    final ContactEditDialog dialog;

    TakePhotoListener(ContactEditDialog dialog) {
        this.dialog = dialog;
    }
    @Override
    public void onClick(View view) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(dialog.getContext().getPackageManager()) != null) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp.jpg")));
            dialog.fragment.startActivityForResult(intent, 2);
        }
    }
}
