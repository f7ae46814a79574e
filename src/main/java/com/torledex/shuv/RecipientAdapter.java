/*
 * Fills recipient rows for the details list. The label comes from each ContactItem, the sub-label
 * is hidden, and the image is read from the app's private files when photoPath is set. Otherwise
 * it shows the fragment's noPhotoAlt placeholder, which buildAdapter loads before creating this
 * adapter.
 */
package com.torledex.shuv;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

class RecipientAdapter extends ArrayAdapter<ContactItem> {

	final ShuvDetailsFragment f;

	RecipientAdapter(final ShuvDetailsFragment fr, Context context, int resource, List<ContactItem> objects) {
		super(context, resource, objects);
		this.f = fr;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {   
		ContactItem item = getItem(position);
        // A recycled view is reused only when it is a contacts_row; any other view is replaced
        // with a freshly inflated row.
        if (view == null || view.getId() != R.id.contacts_row) {
        	view = f.getActivity().getLayoutInflater().inflate(R.layout.contacts_row, null);
        }

    	// Recycled rows keep their old state, so the background is set again on every call.
    	view.setBackgroundColor(f.getResources().getColor(R.color.white));
    	Drawable img = f.noPhotoAlt;
    	
    	TextView label = (TextView) view.findViewById(R.id.label);
    	TextView subLabel = (TextView) view.findViewById(R.id.subLabel);
    	label.setText(item.label);
    	subLabel.setVisibility(View.GONE);
    	
    	ImageView image = (ImageView) view.findViewById(R.id.image);
    	if (item.photoPath != null) {
    		try (FileInputStream fis = f.getActivity().openFileInput(item.photoPath)) {
    			image.setImageDrawable(new BitmapDrawable(fis));
    		} catch (IOException e1) {
    			image.setImageDrawable(img);
    		}
    	} else {
    		image.setImageDrawable(img);
    	}
	        
        return view;
	}
}
