/*
 * Forwards a tap on a grid cell's play button to the fragment's playPreview with that cell's
 * button and duration label, the same call ListPlayClickListener makes.
 */
package com.torledex.shuv;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

class PlayClickListener implements View.OnClickListener {
	
	final ShuvAdapter adapter;
	private final ImageView playButton;
	private final TextView durationLabel;

	PlayClickListener(ShuvAdapter adapter, ImageView playButton, TextView durationLabel) {
		this.adapter = adapter;
		this.playButton = playButton;
		this.durationLabel = durationLabel;
	}

	@Override
	public void onClick(View v) {
		adapter.fragment.playPreview(playButton, durationLabel);
	}

}
