package com.torledex.shuv;

import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;

/**
 * Picks an existing image from the gallery; the fragment receives the result under request code
 * 1.
 */
class ChoosePhotoListener implements View.OnClickListener {
    final ContactEditDialog dialog;

    ChoosePhotoListener(ContactEditDialog dialog) {
        this.dialog = dialog;
    }
    @Override
    public void onClick(View view) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Skipped when no gallery app can handle the intent, which would otherwise throw.
        if (intent.resolveActivity(dialog.getContext().getPackageManager()) != null) {
            // Started from the dialog's fragment, because a Dialog has no startActivityForResult;
            // request code 1 marks a gallery pick.
            dialog.fragment.startActivityForResult(intent, 1);
        }
    }
}
