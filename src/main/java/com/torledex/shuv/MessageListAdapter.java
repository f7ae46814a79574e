/*
 * Renders each conversation row of the messages list from a MessageItem, using the fragment's date
 * format and fallback photo.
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
import java.util.Date;
import java.util.List;

class MessageListAdapter extends ArrayAdapter<MessageItem> {
	
	final MessagesFragment fragment;
	
	MessageListAdapter(MessagesFragment fragment, Context context, int textViewResourceId, List objects) {
		super(context, textViewResourceId, objects);
		this.fragment = fragment;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		
		MessageItem item = getItem(position);
		
		View rowView = convertView;
		// A recycled row is reused only when it is a messages_row; any other view is replaced by a
		// newly inflated row.
		if (rowView == null || rowView.getId() != R.id.messages_row)
			rowView = fragment.getActivity().getLayoutInflater().inflate(R.layout.messages_row, null);
		// Set on every bind because a recycled row keeps whatever state the previous item left on
		// it.
		rowView.setBackgroundColor(fragment.getResources().getColor(R.color.white));
		
		Drawable image = fragment.noPhotoAltDrawable;
		
		ImageView ivNewMessage = (ImageView)rowView.findViewById(R.id.newMessageIcon);
		if (item.isNew) {
			ivNewMessage.setVisibility(View.VISIBLE);
		} else {
			ivNewMessage.setVisibility(View.INVISIBLE);
		}
		
		TextView textView = (TextView)rowView.findViewById(R.id.label1);
		// The full name shows only when both name and surname are known, as with a Phonebook
		// match; otherwise the raw number is shown.
		if (item.name != null && item.surname != null) {
			textView.setText(new StringBuilder(item.name).append(" ").append(item.surname).toString());
		} else {
			textView.setText(item.number);
		}
		
		textView = (TextView)rowView.findViewById(R.id.label2);
		// time is in seconds, so it is scaled to milliseconds before formatting as MM/dd/yy: 1000
		// becomes 1,000,000 ms.
		textView.setText(fragment.dateFormat.format(new Date(item.time * 1000L)));

		ImageView imageView = (ImageView)rowView.findViewById(R.id.image);
		if (item.photo != null) {
			// photo names a file in the app's private storage; if that file cannot be opened, the
			// noPhotoAltDrawable placeholder stays.
			try (FileInputStream in = fragment.getActivity().openFileInput(item.photo)) {
				image = new BitmapDrawable(in);
			} catch (IOException e) {}
		}
		imageView.setImageDrawable(image);
		
		return rowView;
	}
}
