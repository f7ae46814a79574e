package com.torledex.shuv;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Play icon of a shuv manager row; the row position sits in the icon's tag.
 */
class PreviewClickListener implements View.OnClickListener {

	final ShuvItemAdapter adapter;
	private final ImageView playButton;
	private final TextView durationLabel;

	PreviewClickListener(ShuvItemAdapter adapter, ImageView playButton, TextView durationLabel) {
		this.adapter = adapter;
		this.playButton = playButton;
		this.durationLabel = durationLabel;
	}

	@Override
	public void onClick(View v) {
		// The button and label are passed along with the tag position, so playPreview gets this
		// row's own views.
		adapter.fragment.playPreview(playButton, durationLabel);
	}

}
