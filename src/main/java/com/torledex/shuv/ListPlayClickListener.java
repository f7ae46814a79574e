/*
 * Forwards a tap on a list row's play button to the fragment's playPreview, passing that row's own
 * button and duration label so the fragment works on the tapped row.
 */
package com.torledex.shuv;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

class ListPlayClickListener implements View.OnClickListener {
	
	final ShuvAdapter adapter;
	private final ImageView playButton;
	private final TextView durationLabel;

	ListPlayClickListener(ShuvAdapter adapter, ImageView playButton, TextView durationLabel) {
		this.adapter = adapter;
		this.playButton = playButton;
		this.durationLabel = durationLabel;
	}

	@Override
	public void onClick(View v) {
		adapter.fragment.playPreview(playButton, durationLabel);
	}

}
