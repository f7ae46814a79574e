/*
 * Binds a list that mixes section header items and contact items, each with its own row layout,
 * and shapes contact rows by the owning fragment's modes. Normal mode shows name, last-sent text
 * and photo. Picker and blocked modes hide the subtitle, and blocked mode also paints the name
 * red. In picker mode with multiSelect, the image becomes a check box toggled by
 * CheckToggleListener. Photos are read from app-private files by name each time a row is bound.
 */
package com.torledex.shuv;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

class ContactsAdapter extends ArrayAdapter<Contact> {
    final ContactsFragment fragment;

    ContactsAdapter(ContactsFragment fragment, Context context, int resource, List<Contact> objects) {
        super(context, resource, objects);
        this.fragment = fragment;
    }

    @Override
    public View getView(int position, View row, ViewGroup container) {

        Contact item = getItem(position);

        // A recycled view is reused only when its root id matches the layout this item needs; a
        // header row handed back for a contact position is replaced by a freshly inflated contact
        // row.
        if (item.header) {
            if (row == null || row.getId() != R.id.header_row) {
                LayoutInflater mInflater = fragment.getActivity().getLayoutInflater();
                row = mInflater.inflate(R.layout.header_row, null);
            }

            TextView lblValue = (TextView) row.findViewById(R.id.label);
            // Header items carry their section title in firstName.
            lblValue.setText(item.firstName);
        } else {
            if (row == null || row.getId() != R.id.contacts_row) {
                LayoutInflater inflater = fragment.getActivity().getLayoutInflater();
                row = inflater.inflate(R.layout.contacts_row, null);
            }
            fragment.countRowsSinceHeader(fragment.contactItems, position);
            // Set on every bind because a recycled row keeps whatever background it had before.
            row.setBackgroundColor(fragment.getResources().getColor(R.color.white));

            Drawable noPhotoDrawable = fragment.noPhotoAltDrawable;

            TextView lblName = (TextView)row.findViewById(R.id.label);
            TextView lblValue = (TextView)row.findViewById(R.id.subLabel);
            lblName.setText(item.displayName());

            if (!fragment.pickerMode && !fragment.blockedMode) {
                lblValue.setText(item.lastSent);
            } else {
                lblValue.setVisibility(View.GONE);
            }

            if (fragment.blockedMode) {
                lblName.setTextColor(fragment.getResources().getColor(R.color.red));
            }

            ImageView iv = (ImageView) row.findViewById(R.id.image);

            if (fragment.pickerMode && fragment.multiSelect) {
                iv.setOnClickListener(new CheckToggleListener(this, item));

                if (item.selected) {
                    iv.setImageDrawable(fragment.checkOnDrawable);
                } else {
                    iv.setImageDrawable(fragment.checkOffDrawable);
                }
            } else {
                if (item.photoFile != null) {
                    // The photo is read from app-private storage by the file name in photoFile;
                    // a missing file falls back to the placeholder image.
                    try (FileInputStream in = fragment.getActivity().openFileInput(item.photoFile)) {
                        iv.setImageDrawable(new BitmapDrawable(in));
                    } catch (IOException e) {
                        iv.setImageDrawable(noPhotoDrawable);
                    }
                } else {
                    iv.setImageDrawable(noPhotoDrawable);
                }
            }

        }

        return row;
    }
}
