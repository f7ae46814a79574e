package com.torledex.shuv;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Adapter of the shuv manager: header rows show their title only, shuv rows show cover, title,
 * artist with the sender, duration and a play icon tagged with the row position. Each row type has
 * its own layout, so recycled views are checked by id before reuse.
 */
class ShuvItemAdapter extends ArrayAdapter<ShuvItem> {

	final ShuvManagerFragment fragment;

	ShuvItemAdapter(ShuvManagerFragment fragment, Context context, int resource, List<ShuvItem> objects) {
		super(context, resource, objects);
		this.fragment = fragment;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		ShuvItem item = getItem(position);

		if (item.isHeader) {
			if (row == null || row.getId() != R.id.header_row) {
				row = fragment.getActivity().getLayoutInflater().inflate(R.layout.header_row, null);
			}
			TextView label = (TextView) row.findViewById(R.id.label);
			label.setText(item.title);
		} else {
			if (row == null || row.getId() != R.id.shuvs_list) {
				row = fragment.getActivity().getLayoutInflater().inflate(R.layout.shuvs_list, null);
			}
			row.setBackgroundColor(fragment.getResources().getColor(R.color.white));

			TextView duro = (TextView) row.findViewById(R.id.lblDuration);
			ImageView iconView = (ImageView) row.findViewById(R.id.ivIcon);
			ImageView playButton = (ImageView) row.findViewById(R.id.ivPlay);
			AdvancedImageView cover = (AdvancedImageView) row.findViewById(R.id.cover);
			TextView artist = (TextView) row.findViewById(R.id.lblArtist);
			TextView title = (TextView) row.findViewById(R.id.lblTitle);
			ImageView disclosure = (ImageView) row.findViewById(R.id.ivDisclosure);

			// The icon marks a received shuv kept in RangTones; sent rows open their details.
			iconView.setVisibility(item.isAssigned ? View.VISIBLE : View.GONE);
			// Follows the radio button's state at bind time, so rows must be rebound when the
			// radio changes.
			disclosure.setVisibility(fragment.othersRadio.isChecked() ? View.VISIBLE : View.GONE);

			// A duration of 125 gives 5 seconds and 2 minutes, shown as 2:05.
			int seconds = item.duration % 60;
			int minutes = (item.duration - seconds) / 60;
			duro.setText(String.format("%d:%02d", minutes, seconds));
			// The play icon is reset on every bind, so a recycled row does not keep another row's
			// icon.
			playButton.setImageDrawable(fragment.getResources().getDrawable(R.drawable.btn_play_feat));
			// playPreview reads the row position back from the tag.
			playButton.setTag(position);
			// A new listener is created on every bind, so it holds this row's button and label.
			playButton.setOnClickListener(new PreviewClickListener(this, playButton, duro));
			// A null coverFileName becomes the text null inside the URL.
			cover.showImageDelayed(String.format("http://images.media-host.example/%s.jpg", item.coverFileName));

			// Received rows show the sender in parentheses, as in Artist (Sender).
			artist.setText(item.recipient != null ? item.artist + " (" + item.recipient + ")" : item.artist);
			title.setText(item.title);
		}
		return row;
	}
}
